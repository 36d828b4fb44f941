package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Thread implementation for reading the probe response from the probe server. Any exception
 * during the read operation is treated as an error condition.
 */
final class ProbeResponseReader implements Runnable {

	private NamedThread worker;
	
	/** stream for reading */
	private final InputStream stream;
	
	/** Response instance */
	private ProbeResponse response = null;
	
	/** Error of the reading operation */
	private ProbeException error;
	
	/** Flag for closed state */
	private boolean closed = false;
	
	/** Synchronization lock */
	private final Object lock;
	
	/**
	 * Creates a new instance of ProbeResponseReader.
	 *
	 * @param stream the stream for reading
	 */
	public ProbeResponseReader(final InputStream stream) {
		this.stream = stream;
		this.lock = new Object();
	}
	
	/** Starts the response reader thread. */
	public final void startReading() {
        this.worker = new NamedThread(this);
        this.worker.start();
	}
	
	/**
	 * Blocks until a probe response has been received through the stream, at most 7 seconds.
	 *
	 * @param timeout not used; the wait is fixed to 7000 ms
	 * @return the probe response, <code>null</code> in case the timeout occurred
	 * @exception ProbeException if the reader was cancelled or an error occurred while reading
	 */
	public final ProbeResponse awaitResponse(final long timeout) throws ProbeException {
		ProbeResponse value = null;

		synchronized (this.lock) {

			// Waits only if the reader has not finished yet; the timeout argument is ignored and
			// the wait is capped at 7000 ms. An interrupt just ends the wait early.
			if (this.error == null && this.response == null) {

				try {
					this.lock.wait(7000L);
				} catch (InterruptedException e) {
					/* Ignored */
				}
			}

			// A cancelled reader reports reason 14 even if a response or error is already stored.
			if (this.closed) {
				throw new ProbeException(14);
			} else if (this.error != null) {
				throw this.error;
			} else {
				// Null here means the wait ran out with no result.
				value = this.response;
			}
		}

		return value;
	}
	
	/** Reader thread that blocks in a read call. */
	public final void run() {
		ProbeResponse resp = new ProbeResponse();
		ProbeException err = null;

		try {
			resp.parse(this.stream);
		} catch (IOException e) {
			// Errors after cancel() are not reported. An interrupted read gives reason 14, other
			// I/O errors 12, and any other exception 4.
			if (!this.closed) {

				if (e instanceof InterruptedIOException) {
					err = new ProbeException(14);
				} else {
					err = new ProbeException(12);
				}
			}
		} catch (Exception e) {
			if (!this.closed) {
				err = new ProbeException(4);
			}
		} finally {
			synchronized (this.lock) {
				if (err != null) {
					this.response = null;
				}
				this.response = resp;
				this.error = err;
				// Wakes the thread blocked in awaitResponse().
				this.lock.notifyAll();
			}
		}
	}
	
	/** Cancels the reader. */
	public final void cancel() {
		synchronized (this.lock) {
			// Wakes any waiter and marks later results as cancelled; it does not interrupt the
			// worker or close the stream.
			this.closed = true;
			
			try {
				this.lock.notifyAll();
			} catch (Exception e) {
				// ignore
			}
				
			this.worker = null;
		}
	}
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Class provides functionality of reading packets from stream hand exposing
 * handling to the StanzaHandlerRegistry.
 */
public final class StreamReader implements Runnable, ElementListener2 {

	/**
	 * The listener for incoming XMPP stanzas.
	 * 
	 */
	private RequestSender listener = null;

	/**
	 * The parser reference.
	 * 
	 */
	private StanzaHandlerRegistry parser = null;

	/**
	 * The stoped flag, if true we should be suspended.
	 * 
	 */
	private boolean stopped = false;

	/**
	 * The input stream.
	 * 
	 */
	private InputStream input = null;

	/**
	 * The worker class.
	 * 
	 */
	private NamedThread worker = null;

	/**
	 * The parser.
	 * 
	 */
	private XmppParser streamParser = null;

	/**
	 * The verbosity flag.
	 * 
	 */
	private boolean verbose;

	/**
	 * The strict mode flag.
	 * 
	 */
	private boolean strictMode = false;

	/**
	 * Constructor
	 * 
	 * @param aInputStream
	 *            input stream.
	 * @param aMessageListener
	 *            reference back to listener hooking into stream.
	 * @param aStrictMode
	 *            the strict mode flag.
	 */
	public StreamReader(final InputStream aInputStream,
			final RequestSender aMessageListener, final boolean aStrictMode) {

		listener = aMessageListener;

		input = aInputStream;

		verbose = false;

		this.strictMode = aStrictMode;

		// The thread starts inside the constructor, so parsing can begin before setVerbose or feed
		// is called; those take effect only once a parser exists.
		worker = new NamedThread(this);
		worker.start();
	}

	/**
	 * Returns reference to parser, used by engine.
	 * 
	 * @return stream reader
	 */
	public XmppParser getParser() {
		return streamParser;
	}

	/**
	 * Feeds connection parameters encoding into stream reader.
	 * 
	 * @param encoding
	 *            encoding from connection headers.
	 */
	public void feed(String encoding) {
		if (streamParser != null) {
			streamParser.setEncoding(encoding);
		}
	}

	/**
	 * Sets the parser limit; the given value is not used, 10000 is always set.
	 * 
	 * @param aTimeout
	 *            ignored.
	 */
	public void setTimeout(long aTimeout) {
		if (streamParser != null) {
			streamParser.setByteLimit(10000L);
		}
	}

	/**
	 * Method sets the debug flag on or off.
	 * 
	 * @param aFlag
	 *            if true turns on otherwise off.
	 */
	public void setVerbose(boolean aFlag) {
		this.verbose = aFlag;
		if (streamParser != null) {
			streamParser.setCloseInputOnFinish(verbose);
		}
	}

	/**
	 * Stops the reader.
	 */
	public void stop() {
		stopped = true;

		// Wakes any thread waiting on the worker's monitor; the stopped flag itself is set outside
		// the lock.
		synchronized (worker) {
			try {
				// Wake up the connection worker.
				worker.notifyAll();
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Thread reader process data from output stream and exposes them to XMPP
	 * engine for further processing.
	 */
	public void run() {
		// The last error (if any).
		Throwable err = null;

		int retryCount = 0;

		try {
			// A finished parse is repeated only while verbose is set, because parser is non-null
			// after the first pass; at most 10 passes run.
			while (!stopped && (verbose || parser == null)
					&& retryCount < 10) {
				try {
					// Construct the parser
					parser = new StanzaHandlerRegistry();

					streamParser = new XmppParser();

					streamParser.setCloseInputOnFinish(verbose);

					streamParser.setRestartOnParse(strictMode);

					// Read the incoming stream stanzas.
					streamParser.parse(input, this);
					// A parse that returns normally still counts, so with verbose on, ten normal
					// returns end in "Parsing failed".
					++retryCount;
					continue;
				} catch (IOException aExIO) {
					err = aExIO;
					++retryCount;
				} catch (Throwable aEx) {
					err = aEx;
					++retryCount;
				}
				// Any error ends the reading.
				break;
			}

			// This also replaces the exception that ended a tenth pass.
			if (retryCount >= 10) {
				err = new IOException("Parsing failed");
			}

			// Errors after stop are not reported, and the listener gets at most one onError.
			if (err != null && !stopped) {
				listener.onError(err);
				stopped = true;
			}
		} finally {
			// Cleared in finally so that onElement and resume do nothing after the thread ends.
			parser = null;
			streamParser = null;
			input = null;
			listener = null;
		}
	}

	/**
	 * Called when an element is parsed, this method dispatches the element to
	 * the parser handler chain.
	 * 
	 * @param aElement
	 *            the parsed XMPP element.
	 */
	public void onElement(XmlElement aElement) {
		// A local copy is used because the worker thread can null the field at any time.
		StanzaHandlerRegistry registry = parser;
		if (registry != null) {
			registry.handleElement(aElement);
		}
	}

	/**
	 * Signals that the reader should be re-activated.
	 */
	public void resume() {
		// A local copy for the same reason; stopping the parser ends parse, and with verbose set
		// the loop then starts a fresh parser.
		XmppParser currentParser = streamParser;
		if (currentParser != null) {
			// Terminate the parsing.
			currentParser.stop();
		}
	}
}

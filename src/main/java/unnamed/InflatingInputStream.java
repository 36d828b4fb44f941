/*
 * Decompresses bytes read from a wrapped stream, using a 512-byte input buffer shared with a
 * StreamBuffer whose Transformer does the conversion. Each read hands the caller's array, offset
 * and length to the StreamBuffer fields and calls transform(0) until at least one byte comes out.
 * The buffer is refilled from the wrapped stream only when the StreamBuffer's limit reaches zero.
 * Mark and reset are not supported, and close and available go straight to the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflatingInputStream extends InputStream {

	public InflatingInputStream(final InputStream inputStream1, final boolean flag) {
		state = new StreamBuffer();
		bufferSize = 512;
		pending = 0;
		inputBuffer = new byte[bufferSize];
		singleByte = new byte[1];
		eof = false;
		this.inputStream = null;
		this.inputStream = inputStream1;
		state.transformer = new Transformer();
		// the flag is not used, the window bits are always 15
		state.transformer.init(state, 15);
		initialized = false;
		state.tempBuffer = inputBuffer;
		state.length = 0;
		state.limit = 0;
	}

	public final int read() throws IOException {
		final int len;
		if ((len = read(singleByte, 0, 1)) == -1) {
			return -1;
		} else {
			// The byte is masked to 0..255 so that a 0xFF byte returns 255 rather than -1, which
			// would read as end of stream.
			return singleByte[0] & 0xff;
		}
	}

	public final int read(final byte[] buffer, final int off, final int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		state.buffer = buffer;
		state.offset = off;
		state.remaining = len;
		int result;
		do {
			// The buffer is refilled only once state.limit has dropped to zero. length is reset so
			// the transformer reads from the start of inputBuffer.
			if (state.limit == 0 && !eof) {
				state.length = 0;
				state.limit = inputStream.read(inputBuffer, 0, bufferSize);
				if (state.limit == -1) {
					// The wrapped stream's -1 is stored as an empty input, and the eof flag keeps
					// the end-of-stream condition.
					state.limit = 0;
					eof = true;
				}
			}
			result = state.transform(0);
			if (eof && result == -5) {
				return -1;
			}
			if (result != 0 && result != 1) {
				throw new StreamException("in" + "flating: " + state.name);
			}
			// -1 is returned only when this call produced nothing. For example, with len 100 and
			// 60 left in remaining, the loop ends and 40 is returned.
			if ((eof || result == 1) && state.remaining == len) {
				return -1;
			}
		} while (state.remaining == len && result == 0);
		return len - state.remaining;
	}

	public final long skip(final long n) throws IOException {
		byte data[];
		// One call skips at most 512 bytes, so skip(2000) returns 512 or less, and an
		// end-of-stream read reports 0.
		if (n < 512L) {
			data = new byte[(int) n];
		} else {
			data = new byte[512];
		}
		final int count = read(data);
		return count < 0 ? 0L : count;
	}

	public final void close() throws IOException {
		inputStream.close();
	}

	public final int available() throws IOException {
		return inputStream.available();
	}

	public final synchronized void mark(final int i) {
	}

	public final boolean markSupported() {
		return false;
	}

	public final int read(final byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public final synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	private InputStream inputStream;
	private boolean eof;
	private StreamBuffer state;
	private boolean initialized;
	private int bufferSize;
	private int pending;
	private byte inputBuffer[];
	private byte singleByte[];
}

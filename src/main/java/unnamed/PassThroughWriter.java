/*
 * Declares final versions of XmlWriter's write, flush and close methods, each handing the call
 * straight to XmlWriter, so output still passes through XmlWriter's character buffer before
 * reaching the stream; finish does nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * {@code XmlWriter} subclass which passes all writing on to
 * {@code XmlWriter}.
 */
public final class PassThroughWriter extends XmlWriter {

	/** Same as {@see XmlWriter()}. */
	public PassThroughWriter(OutputStream outputStream, String streamEncoding)
		throws UnsupportedEncodingException {
		super(outputStream, streamEncoding);
	}

	/** Does nothing. */
	public final void finish() { }

	/**
	 * XmlWriter.close writes out buffered characters first and closes the stream even if that
	 * write fails.
	 */
	public final void close() throws IOException { super.close(); }

	public final void flush() throws IOException { super.flush(); }

	public final void write(int character) throws IOException { super.write(character); }

	public final void write(char buffer[], int offset, int length) throws IOException { super.write(buffer, offset, length); }

	public final void write(char buffer[]) throws IOException { super.write(buffer); }

	public final void write(String string) throws IOException { super.write(string); }
}

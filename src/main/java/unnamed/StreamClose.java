/*
 * Writes the end tag that closes the stream element StreamOpen leaves open.
 */
package unnamed;

import java.io.IOException;

public final class StreamClose extends Stanza {
	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeEndTag("stream:stream");
	}
}

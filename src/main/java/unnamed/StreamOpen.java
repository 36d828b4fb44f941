/*
 * Writes the stream header: an optional XML declaration, then a stream:stream start tag with the
 * client namespaces, the target host and streamVersion. StreamClose writes the matching end tag.
 */
package unnamed;

import java.io.IOException;

public final class StreamOpen extends Stanza {
	private String to = null;
	private String from = null;
	private String streamId = null;

	public StreamOpen(String paramString) {
		this(true, paramString);
	}

	private StreamOpen(boolean paramBoolean, String paramString) {
		this.to = paramString;
		this.withDeclaration = true;
	}

	public String streamVersion = null;
	private boolean withDeclaration = true;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		if (this.withDeclaration)
			paramXmlWriter.writeDeclaration();
		paramXmlWriter.writeStartTag("stream:stream");
		paramXmlWriter.writeAttribute("xmlns", "jabber:client");
		paramXmlWriter.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		paramXmlWriter.writeAttribute("id", null);
		paramXmlWriter.writeAttribute("to", this.to);
		paramXmlWriter.writeAttribute("from", null);
		paramXmlWriter.writeAttribute("version", this.streamVersion);
		// Only the start tag is closed, so the stream element stays open for the stanzas that
		// follow.
		paramXmlWriter.closeStartTag();
	}
}

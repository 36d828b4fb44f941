/*
 * Sends an IQ that announces entity capabilities: an apps wrapper holding an empty caps c element
 * whose ext, hash, node and ver come from the public fields.
 */
package unnamed;

import java.io.IOException;

public final class CapsIq extends IqRequest {
	public CapsIq() {
		// Type 2 is SET.
		super(2);
	}

	public String ext = null;
	public String hash = null;
	public String node = null;
	public String ver = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		// writeHeader also asks for the from and xml:lang attributes, which the other IQ headers
		// in this package mostly skip.
		writeHeader(paramXmlWriter);

		paramXmlWriter.writeStartTag("apps");
		paramXmlWriter.writeAttribute("xmlns", "http://ovi.com/protocols/mb");
		paramXmlWriter.closeStartTag();

		paramXmlWriter.writeStartTag("c");
		paramXmlWriter.writeAttribute("xmlns", "http://jabber.org/protocol/caps");
		paramXmlWriter.writeAttribute("ext", this.ext);
		paramXmlWriter.writeAttribute("hash", this.hash);
		paramXmlWriter.writeAttribute("node", this.node);
		paramXmlWriter.writeAttribute("ver", this.ver);
		paramXmlWriter.closeEmptyTag();

		paramXmlWriter.writeEndTag("apps");
		paramXmlWriter.writeEndTag("iq");
	}
}

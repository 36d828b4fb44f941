/*
 * Writes a version query IQ, GET by default, that holds name, version and os child elements taken
 * from its public fields.
 */
package unnamed;

import java.io.IOException;

/**
 * query的版本请求
 */
public final class VersionQuery extends IqRequest {
	public VersionQuery() {
		super(1);
	}

	public String name = null;
	public String version = null;
	public String os = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		// This header includes to and id but leaves out from.
		writeIqHeader(paramXmlWriter, true, false, false);
		paramXmlWriter.writeStartTag("query");
		paramXmlWriter.writeAttribute("xmlns", "jabber:iq:version");
		paramXmlWriter.closeStartTag();

		paramXmlWriter.writeElement("name", this.name);
		paramXmlWriter.writeElement("version", this.version);
		paramXmlWriter.writeElement("os", this.os);

		paramXmlWriter.writeEndTag("query");
		paramXmlWriter.writeEndTag("iq");
	}
}

/*
 * Writes a resource-binding SET IQ whose bind element names the requested resource. It uses the
 * standard bind namespace unless bindNamespace overrides it.
 */
package unnamed;

import java.io.IOException;

public final class BindIq extends IqRequest {
	public BindIq() {
		super(SET);
	}

	public String bindNamespace = null;
	public String resource = null;
	private String bindDescription = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		// This header leaves out the from attribute.
		writeIqHeader(paramXmlWriter, true, false, false);
		// Result and error replies carry no bind payload, only the header and the closing tag.
		if ((this.type == IqRequest.RESULT) || (this.type == IqRequest.ERROR)) {
		} else {
			paramXmlWriter.writeStartTag("bind");
			paramXmlWriter.writeAttribute("xmlns",
					this.bindNamespace == null ? "urn:ietf:params:xml:ns:xmpp-bind"
							: this.bindNamespace);
			paramXmlWriter.closeStartTag();
			paramXmlWriter.writeElement("resource", this.resource);
			paramXmlWriter.writeElement("jid", null);
			paramXmlWriter.writeEndTag("bind");
		}

		paramXmlWriter.writeEndTag("iq");
	}
}

/*
 * Writes a SET IQ with an empty session element; result and error types carry no payload.
 */
package unnamed;

import java.io.IOException;

/**
 * session绑定请求
 */
public final class SessionIq extends IqRequest {
	public SessionIq() {
		super(SET);
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		// This header leaves out the from attribute.
		writeIqHeader(paramXmlWriter, true, false, false);

		if ((this.type == IqRequest.RESULT) || (this.type == IqRequest.ERROR)) {
		} else {
			paramXmlWriter.writeStartTag("session");
			paramXmlWriter.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
			paramXmlWriter.closeEmptyTag();
		}
		paramXmlWriter.writeEndTag("iq");
	}
}

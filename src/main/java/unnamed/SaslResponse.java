/*
 * Writes a SASL response element with the payload Base64-encoded from UTF-8, using the standard
 * SASL namespace unless namespace overrides it.
 */
package unnamed;

import java.io.IOException;

public final class SaslResponse extends Stanza {
	public String payload = null;
	public String namespace = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("response");
		paramXmlWriter.writeAttribute("xmlns",
				this.namespace == null ? "urn:ietf:params:xml:ns:xmpp-sasl" : this.namespace);
		paramXmlWriter.closeStartTag();

		// A null payload gives an empty response body.
		if (this.payload != null) {
			String encode = Base64.encode(this.payload, "UTF-8", false);
			paramXmlWriter.writeValue(encode);
		}
		paramXmlWriter.writeEndTag("response");
	}
}

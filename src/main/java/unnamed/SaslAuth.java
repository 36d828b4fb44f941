/*
 * Writes a SASL auth element that names its mechanism and carries the payload Base64-encoded from
 * UTF-8. It uses the standard SASL namespace unless namespace overrides it.
 */
package unnamed;

import java.io.IOException;

public final class SaslAuth extends Stanza {
	public static final int MECHANISM_PLAIN = 1;
	public static final int MECHANISM_DIGEST_MD5 = 2;
	private int mechanism = -1;

	public SaslAuth(int paramInt) {
		this.mechanism = paramInt;
	}

	public String payload = null;
	public String namespace = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("auth");
		paramXmlWriter.writeAttribute("xmlns",
				this.namespace == null ? "urn:ietf:params:xml:ns:xmpp-sasl" : this.namespace);
		String str = null;
		// Only the two mechanism constants map to names; any other value leaves str null for the
		// mechanism attribute.
		switch (this.mechanism) {
		case MECHANISM_DIGEST_MD5:
			str = "DIGEST-MD5";
			break;
		case MECHANISM_PLAIN:
			str = "PLAIN";
		}

		paramXmlWriter.writeAttribute("mechanism", str);
		paramXmlWriter.closeStartTag();

		// A null payload gives an auth element with an empty body.
		if (this.payload != null) {
			String encode = Base64.encode(this.payload, "UTF-8", false);
			paramXmlWriter.writeValue(encode);
		}
		paramXmlWriter.writeEndTag("auth");
	}
}

/*
 * Builds an auth IQ that carries an app name and a fingerprint labelled sha1. writeTo emits the iq
 * header with to and from, an auth element, then the fingerprint child. The static
 * writeFingerprint is shared with AuthIq, so both stanzas format the fingerprint the same way.
 */
package unnamed;

import java.io.IOException;

public final class AuthFingerprintIq extends IqRequest {
	private final String fingerprint;
	private final String app;

	public AuthFingerprintIq(String paramString1, String paramString2, String paramString3,
			String paramString4, String paramString5) {
		// Type 1 is GET in IqRequest's constants.
		super(1);
		// The sender, the recipient and the fingerprint are required; the app name may be null.
		if ((paramString1 == null) || (paramString2 == null) || (paramString4 == null)) {
			throw new NullPointerException();
		}
		this.id = null;
		setFrom(paramString1);
		setTo(paramString2);
		this.fingerprint = paramString4;
		this.app = paramString5;
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		writeIqHeader(paramXmlWriter, true, true, false);
		paramXmlWriter.writeStartTag("auth");
		paramXmlWriter.writeAttribute("xmlns", "http://ovi.com/protocols/mb#auth");
		paramXmlWriter.writeAttribute("app", this.app);
		paramXmlWriter.closeStartTag();
		writeFingerprint(paramXmlWriter, this.fingerprint);
		paramXmlWriter.writeEndTag("auth");
		paramXmlWriter.writeEndTag("iq");
	}

	public static void writeFingerprint(XmlWriter paramXmlWriter, String paramString)
			throws IOException {
		paramXmlWriter.writeStartTag("fingerprint");
		paramXmlWriter.writeAttribute("algo", "sha1");
		paramXmlWriter.closeStartTag();
		paramXmlWriter.writeValue(paramString);
		paramXmlWriter.writeEndTag("fingerprint");
	}
}

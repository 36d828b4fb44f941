/*
 * Answers an AuthChallenge. The constructor swaps the challenge's from and to so the reply goes
 * back to its sender. writeTo emits an auth element that echoes the challenge's app and nonce, and
 * adds the client nonce, the fingerprint and a value tagged with its method.
 */
package unnamed;

import java.io.IOException;

public final class AuthIq extends IqRequest {
	private final AuthChallenge auth;
	private final String fingerprint;
	private final String cnonce;
	private final String value;
	private final String method;

	public AuthIq(boolean paramBoolean, String paramString1, AuthChallenge paramAuthChallenge,
			String paramString2, String paramString3, String paramString4, String paramString5) {
		// True selects type 4 (RESULT) and false selects type 2 (SET).
		super(paramBoolean ? 4 : 2);
		if ((paramAuthChallenge == null) || (paramString2 == null) || (paramString3 == null)
				|| (paramString4 == null)) {
			throw new NullPointerException();
		}
		// The id is set to null rather than copied from the challenge.
		this.id = null;
		setTo(paramAuthChallenge.getFrom());
		setFrom(paramAuthChallenge.getTo());
		this.auth = paramAuthChallenge;
		this.fingerprint = paramString2;
		this.cnonce = paramString3;
		this.method = paramString5;
		this.value = paramString4;
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		writeIqHeader(paramXmlWriter, true, true, false);
		paramXmlWriter.writeStartTag("auth");
		paramXmlWriter.writeAttribute("xmlns", "http://ovi.com/protocols/mb#auth");
		paramXmlWriter.writeAttribute("app", this.auth.getApp());
		paramXmlWriter.closeStartTag();
		paramXmlWriter.writeElement("cnonce", this.cnonce);
		paramXmlWriter.writeElement("nonce", this.auth.getNonce());
		// Reuses AuthFingerprintIq's formatter so this fingerprint element matches the one in the
		// standalone fingerprint IQ.
		AuthFingerprintIq.writeFingerprint(paramXmlWriter, this.fingerprint);
		paramXmlWriter.writeStartTag("value");
		paramXmlWriter.writeAttribute("method", this.method);
		paramXmlWriter.closeStartTag();
		paramXmlWriter.writeValue(this.value);
		paramXmlWriter.writeEndTag("value");
		paramXmlWriter.writeEndTag("auth");
		paramXmlWriter.writeEndTag("iq");
	}
}

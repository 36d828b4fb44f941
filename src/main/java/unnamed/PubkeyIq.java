/*
 * Replies to a FingerprintInfo request, reusing its id and swapping its from and to. Without a
 * certificate the reply is an ERROR iq with a 404 item-not-found error. With a certificate it is a
 * RESULT iq holding the Base64-encoded certificate inside pubkeys, keyinfo and x509cert.
 */
package unnamed;

import java.io.IOException;

public final class PubkeyIq extends IqRequest {
	private final byte[] certificate;

	public PubkeyIq(FingerprintInfo paramFingerprintInfo) {
		super(3);
		this.id = paramFingerprintInfo.getId();
		setFrom(paramFingerprintInfo.getTo());
		setTo(paramFingerprintInfo.getFrom());
		this.certificate = null;
	}

	/**
	 * Both arguments are required, and the byte array is stored without copying.
	 */
	public PubkeyIq(FingerprintInfo paramFingerprintInfo, byte[] paramArrayOfByte) {
		super(4);
		if ((paramFingerprintInfo == null) || (paramArrayOfByte == null)) {
			throw new NullPointerException();
		}
		this.id = paramFingerprintInfo.getId();
		setFrom(paramFingerprintInfo.getTo());
		setTo(paramFingerprintInfo.getFrom());
		this.certificate = paramArrayOfByte;
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		writeIqHeader(paramXmlWriter, true, true, false);
		if (this.certificate == null) {
			paramXmlWriter.writeStartTag("error");
			paramXmlWriter.writeAttribute("code", 404);
			paramXmlWriter.writeAttribute("type", "cancel");
			paramXmlWriter.closeStartTag();
			paramXmlWriter.writeStartTag("item-not-found");
			paramXmlWriter.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
			paramXmlWriter.closeEmptyTag();
			paramXmlWriter.writeEndTag("error");
		} else {
			paramXmlWriter.writeStartTag("pubkeys");
			paramXmlWriter.writeAttribute("xmlns", "urn:xmpp:pubkey:0");
			paramXmlWriter.closeStartTag();
			paramXmlWriter.writeFullStartTag("keyinfo");
			paramXmlWriter.writeFullStartTag("x509cert");

			// The encoder writes straight into the XmlWriter; flush is called before the end tags
			// so all encoded output comes before them.
			Base64 localBase64 = new Base64(paramXmlWriter, 128);
			byte[] arrayOfByte = this.certificate;
			localBase64.write(arrayOfByte, 0, arrayOfByte.length);
			localBase64.flush();

			paramXmlWriter.writeEndTag("x509cert");
			paramXmlWriter.writeEndTag("keyinfo");
			paramXmlWriter.writeEndTag("pubkeys");
		}
		paramXmlWriter.writeEndTag("iq");
	}
}

/*
 * Parses an incoming element that carries a fingerprint child and keeps its text. PubkeyIq replies
 * to it, swapping its from and to.
 */
package unnamed;

public final class FingerprintInfo extends StanzaType6 {
	private final String fingerprint;

	public FingerprintInfo(XmlElement paramElement) {
		XmlElement localElement = paramElement.findChild("fingerprint");
		if (localElement == null) {
			this.fingerprint = null;
		} else {
			String str = localElement.getAttribute("algo");
			this.fingerprint = localElement.getText();
		}
	}

	public final String getFingerprint() {
		return this.fingerprint;
	}

	public final int getEventId() {
		return 6;
	}
}

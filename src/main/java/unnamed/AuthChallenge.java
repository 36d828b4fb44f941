/*
 * Parses an incoming auth challenge element, keeping its app attribute and the text of its nonce
 * child so that AuthIq can echo both back. A challenge without a nonce child leaves nonce null.
 */
package unnamed;

public final class AuthChallenge extends StanzaType6 {
	private final String app;
	private final String nonce;

	public AuthChallenge(XmlElement paramElement) {
		this.app = paramElement.getAttribute("app");
		XmlElement localElement = paramElement.findChild("nonce");
		if (localElement != null)
			this.nonce = localElement.getText();
		else
			this.nonce = null;
	}

	public final String getApp() {
		return this.app;
	}

	public final String getNonce() {
		return this.nonce;
	}

	public final int getEventId() {
		return 6;
	}
}

/*
 * Parses an auth result element. A success child marks success, and its optional valid attribute
 * gives the expiry time.
 */
package unnamed;

public final class AuthSuccess extends StanzaType6 {
	private final boolean success;
	private final long validUntil;

	public AuthSuccess(XmlElement paramElement) {
		String str = paramElement.getAttribute("app");
		XmlElement localElement = paramElement.findChild("success");
		if (localElement != null) {
			this.success = true;
			str = localElement.getAttribute("valid");
			// valid is read as seconds and scaled to milliseconds, so 3600 becomes 3600000; a
			// missing attribute leaves -1, and a non-numeric value makes Long.parseLong throw
			// NumberFormatException.
			if (str == null)
				this.validUntil = -1L;
			else
				this.validUntil = (Long.parseLong(str) * 1000L);
		} else {
			this.success = false;
			this.validUntil = -1L;
		}
	}

	public final boolean isSuccess() {
		return (this.success) && (getToIndex() != 3);
	}

	public final long getValidUntil() {
		return this.validUntil;
	}

	public final int getEventId() {
		return 6;
	}
}

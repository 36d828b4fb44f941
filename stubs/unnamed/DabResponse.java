package unnamed;

/**
 * Stand-in for the device-activation client library's reply: HTTP-like status, the identity
 * prefix (ending in the registered value) and the secret.
 */
public final class DabResponse {
	private final int status;
	private final String encodedPrefix;
	private final String secret;

	DabResponse(int status, String encodedPrefix, String secret) {
		this.status = status;
		this.encodedPrefix = encodedPrefix;
		this.secret = secret;
	}

	public int getHttpStatus() {
		return status;
	}

	public String getEncodedPrefix() {
		return encodedPrefix;
	}

	public String getSecret() {
		return secret;
	}
}

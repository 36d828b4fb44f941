package unnamed;

import java.security.MessageDigest;

/**
 * Stand-in for the device-activation (DAB) client library that ProductInfo uses to register the
 * device account: no activation service is reached. add hands back an identity prefix ending in
 * the value given and the secret standin.XmppServer.secretFor computes from that identity, which
 * the stand-in notification server checks as the device account's password; revoke always
 * succeeds.
 */
public final class DabClient {
	private final String token;
	private final String realm;

	public DabClient(String token, String realm) {
		this.token = token;
		this.realm = realm;
	}

	/**
	 * Registers value; the identity is "dev-" plus 8 hex digits of the product key, "-" and value.
	 */
	public DabResponse add(String value, String productKey) throws DabClientException {
		if (token == null || realm == null || value == null || productKey == null) {
			throw new DabClientException(400);
		}
		final String identity = "dev-" + hex(productKey).substring(0, 8) + "-" + value;
		return new DabResponse(200, identity, standin.XmppServer.secretFor(identity));
	}

	public DabResponse revoke(String identity, String productKey, String identityPrefix) throws DabClientException {
		if (identity == null || productKey == null) {
			throw new DabClientException(400);
		}
		return new DabResponse(200, null, null);
	}

	private static String hex(String text) {
		try {
			final byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < d.length; i++) {
				sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}

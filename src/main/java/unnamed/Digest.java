package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 message digest, as used for certificate fingerprints (algo "sha1").
 */
public final class Digest {
	private final MessageDigest md;

	public Digest() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public final int getDigestSize() {
		return md.getDigestLength();
	}

	public final void update(byte[] in, int offset, int length) {
		md.update(in, offset, length);
	}

	/**
	 * Writes the digest at offset and resets for the next use.
	 */
	public final int doFinal(byte[] out, int offset) {
		final byte[] d = md.digest();
		System.arraycopy(d, 0, out, offset, d.length);
		return d.length;
	}
}

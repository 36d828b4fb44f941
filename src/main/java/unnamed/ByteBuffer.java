/*
 * Feeds the bytes written into a SHA-256 MessageDigest and hands out its 32-byte result through
 * the ByteStore calls.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest for the device keys; its 32 bytes make a CipherKey for CipherEngine.
 */
public final class ByteBuffer implements ByteStore {
	private final MessageDigest md;

	public ByteBuffer() {
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public final void write(byte[] in, int offset, int length) {
		md.update(in, offset, length);
	}

	public final int size() {
		return md.getDigestLength();
	}

	/**
	 * digest() also resets the MessageDigest, so each readInto starts a fresh hash; out needs
	 * size() bytes free from offset.
	 */
	public final void readInto(byte[] out, int offset) {
		final byte[] d = md.digest();
		System.arraycopy(d, 0, out, offset, d.length);
	}
}

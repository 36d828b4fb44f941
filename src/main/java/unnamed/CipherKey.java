package unnamed;

/**
 * Raw key bytes for a block cipher.
 */
public final class CipherKey {
	final byte[] key;

	public CipherKey(byte[] key) {
		this.key = key;
	}
}

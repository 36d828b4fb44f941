package unnamed;

/**
 * The block cipher under CbcCipher: AES, keyed by 16, 24 or 32 bytes.
 */
public final class CipherEngine {
	final String algorithm = "AES";

	public CipherEngine() {
	}
}

package unnamed;

/**
 * RSA with SHA-256, the "RSA-SHA256" signature of probe requests.
 */
public final class CryptoContext extends CipherAlgorithm {
	public CryptoContext() {
		super("SHA256withRSA");
	}
}

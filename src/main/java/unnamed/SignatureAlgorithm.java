package unnamed;

/**
 * RSA with SHA-512, the "RSA-SHA512" signature of authentication answers.
 */
public final class SignatureAlgorithm extends CipherAlgorithm {
	public SignatureAlgorithm() {
		super("SHA512withRSA");
	}
}

package unnamed;

import java.security.Signature;

/**
 * RSA PKCS#1 v1.5 signer for the given algorithm.
 */
public final class CipherEngine2 {
	private final CipherAlgorithm algorithm;
	private Signature signature;

	public CipherEngine2(CipherAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Only signing is done; forSigning false is refused.
	 */
	public final void init(boolean forSigning, KeyParams key) throws Exception {
		if (!forSigning) throw new IllegalArgumentException("verify not supported");
		signature = Signature.getInstance(algorithm.name);
		signature.initSign(key.toPrivateKey());
	}

	public final void update(byte[] data, int offset, int length) throws Exception {
		signature.update(data, offset, length);
	}

	public final byte[] doFinal() throws Exception {
		return signature.sign();
	}
}

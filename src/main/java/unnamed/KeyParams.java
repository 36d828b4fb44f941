/*
 * Keeps the eight CRT parts of an RSA private key and, on request, turns them into a PrivateKey
 * through the platform's RSA KeyFactory.
 */
package unnamed;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * An RSA private key in CRT form.
 */
public final class KeyParams {
	private final RSAPrivateCrtKeySpec spec;

	public KeyParams(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
			BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		spec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
	}

	final PrivateKey toPrivateKey() throws Exception {
		// Each call builds a new key from the same spec; a missing RSA provider or a spec the
		// provider rejects raises an exception.
		return KeyFactory.getInstance("RSA").generatePrivate(spec);
	}
}

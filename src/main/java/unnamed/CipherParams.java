/*
 * Checks a parsed PKCS#1 RSAPrivateKey and keeps its eight numbers in DER order, modulus first,
 * for the getters to read by fixed index.
 */
package unnamed;

import java.math.BigInteger;

/**
 * The fields of a PKCS#1 RSAPrivateKey: a SEQUENCE of version 0 and eight INTEGERs. Any other
 * object is refused.
 */
public final class CipherParams {
	private final BigInteger[] values = new BigInteger[8];

	public CipherParams(Asn1Object key) {
		// Children beyond the ninth are allowed and ignored; fewer than nine refuse the key.
		if (key.tag != 0x30 || key.children.size() < 9) throw new IllegalArgumentException("not an RSA key");
		for (int i = 0; i < 9; i++) {
			if (key.child(i).tag != 0x02) throw new IllegalArgumentException("not an RSA key");
		}
		// BigInteger reads INTEGER content as two's complement, as DER writes it, so a leading
		// zero byte keeps a large modulus positive.
		if (new BigInteger(key.child(0).content).signum() != 0) throw new IllegalArgumentException("bad version");
		for (int i = 0; i < 8; i++) values[i] = new BigInteger(key.child(i + 1).content);
	}

	public final BigInteger getModulus() { return values[0]; }
	public final BigInteger getPublicExponent() { return values[1]; }
	public final BigInteger getPrivateExponent() { return values[2]; }
	public final BigInteger getPrime1() { return values[3]; }
	public final BigInteger getPrime2() { return values[4]; }
	public final BigInteger getExponent1() { return values[5]; }
	public final BigInteger getExponent2() { return values[6]; }
	public final BigInteger getCoefficient() { return values[7]; }
}

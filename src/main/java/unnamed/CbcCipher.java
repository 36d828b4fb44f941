/*
 * Wraps a JCE Cipher named from the engine's algorithm: init must come before the other calls,
 * processBytes streams data through update, and finish adds or strips the padding with doFinal.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CBC mode with PKCS#5 padding and a zero IV over the given block cipher.
 */
public final class CbcCipher implements BufferedCipher {
	private final CipherEngine engine;
	private Cipher cipher;

	public CbcCipher(CipherEngine engine) {
		this.engine = engine;
	}

	public final void init(boolean encrypt, CipherKey key) {
		try {
			cipher = Cipher.getInstance(engine.algorithm + "/CBC/PKCS5Padding");
			// The IV is one block of zeros on both encryption and decryption, so the two sides
			// agree without sending it.
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key.key, engine.algorithm), new IvParameterSpec(new byte[cipher.getBlockSize()]));
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public final int getOutputSize(int length) {
		return cipher.getOutputSize(length);
	}

	public final int processBytes(byte[] in, int offset, int length, byte[] out, int outOffset) {
		try {
			return cipher.update(in, offset, length, out, outOffset);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Unlike processBytes, failures here, such as bad padding on decryption, reach the caller as
	 * checked exceptions.
	 */
	public final int finish(byte[] out, int outOffset) throws Exception {
		return cipher.doFinal(out, outOffset);
	}
}

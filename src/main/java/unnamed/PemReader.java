package unnamed;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Collects the PEM blocks of a file line by line and returns what kind asks for: 1 the
 * certificate's DER, 2 the private key's DER (decrypted with the password for an "ENCRYPTED
 * PRIVATE KEY", or with the RSA key given as rsaKey), 3 the SHA-1 fingerprint of the certificate.
 */
public final class PemReader {
	private final int kind;
	private final byte[] password;
	private final byte[] rsaKey;
	private String label;
	private StringBuffer body;
	private byte[] certificate;
	private byte[] key;
	private boolean encrypted;

	public PemReader(int kind, byte[] password, byte[] rsaKey) {
		this.kind = kind;
		this.password = password;
		this.rsaKey = rsaKey;
	}

	public final void feedLine(String line) {
		line = line.trim();
		if (line.startsWith("-----BEGIN ") && line.endsWith("-----")) {
			label = line.substring(11, line.length() - 5);
			body = new StringBuffer();
		} else if (line.startsWith("-----END ") && body != null) {
			final byte[] der = java.util.Base64.getMimeDecoder().decode(body.toString());
			if ("CERTIFICATE".equals(label) && certificate == null) {
				certificate = der;
			} else if (label.endsWith("PRIVATE KEY") && key == null) {
				key = der;
				encrypted = label.startsWith("ENCRYPTED");
			}
			body = null;
		} else if (body != null && line.indexOf(':') < 0) {
			body.append(line);
		}
	}

	/**
	 * Throws when the block asked for is missing or can't be decrypted.
	 */
	public final byte[] getData() throws Exception {
		if (kind == 1 || kind == 3) {
			if (certificate == null) throw new IllegalStateException("no certificate");
			if (kind == 1) return certificate;
			final Digest digest = new Digest();
			final byte[] out = new byte[digest.getDigestSize()];
			digest.update(certificate, 0, certificate.length);
			digest.doFinal(out, 0);
			return out;
		}
		if (key == null) throw new IllegalStateException("no private key");
		if (encrypted) {
			final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(key);
			final SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
			final Cipher cipher = Cipher.getInstance(info.getAlgName());
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(
					new PBEKeySpec(new String(password, "ISO-8859-1").toCharArray())), info.getAlgParameters());
			return info.getKeySpec(cipher).getEncoded();
		}
		if (rsaKey != null) {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, CryptoUtil.parseCertificate(rsaKey).toPrivateKey());
			return cipher.doFinal(key);
		}
		return key;
	}
}

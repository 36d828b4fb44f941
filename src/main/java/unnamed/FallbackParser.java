package unnamed;

import java.io.IOException;

/**
 * Unwraps a PKCS#8 PrivateKeyInfo (version, algorithm, OCTET STRING) to the key inside.
 */
public final class FallbackParser {
	private final Asn1Object info;

	public FallbackParser(Asn1Object info) {
		this.info = info;
	}

	public final Object parse() throws IOException {
		if (info.tag != 0x30 || info.children.size() < 3 || info.child(2).tag != 0x04) {
			throw new IOException("not a PrivateKeyInfo");
		}
		return new Asn1Parser(info.child(2).content).parse();
	}
}

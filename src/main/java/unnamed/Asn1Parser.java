/*
 * Turns DER bytes into an Asn1Object tree: read takes one element at pos and recurses into
 * constructed ones, every level sharing the one cursor, so parse works once per parser and ignores
 * bytes after the first element.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads one DER element with its nested elements (single-byte tags, definite lengths).
 */
public final class Asn1Parser {
	private final byte[] data;
	private int pos;

	public Asn1Parser(byte[] data) {
		this.data = data;
	}

	public final Object parse() throws IOException {
		return read(data.length);
	}

	private Asn1Object read(int end) throws IOException {
		if (pos + 2 > end) throw new IOException("truncated DER");
		final int tag = data[pos++] & 0xff;
		int length = data[pos++] & 0xff;
		// Long form: the low seven bits count the length bytes, e.g. 0x82 0x01 0x00 gives 256.
		if (length > 0x80) {
			int n = length & 0x7f;
			if (n > 4) throw new IOException("bad DER length");
			length = 0;
			while (n-- > 0) {
				if (pos >= end) throw new IOException("truncated DER");
				length = (length << 8) | (data[pos++] & 0xff);
			}
		} else if (length == 0x80) {
			throw new IOException("indefinite DER length");
		}
		// Four length bytes can overflow int into a negative value.
		if (length < 0 || pos + length > end) throw new IOException("truncated DER");
		final byte[] content = new byte[length];
		System.arraycopy(data, pos, content, 0, length);
		Vector children = null;
		if ((tag & 0x20) != 0) {
			children = new Vector();
			final int stop = pos + length;
			while (pos < stop) children.addElement(read(stop));
		} else {
			pos += length;
		}
		return new Asn1Object(tag, content, children);
	}
}

package unnamed;

import java.util.Vector;

/**
 * One DER element: its tag, its content bytes and, when constructed, its parsed children.
 */
public final class Asn1Object {
	final int tag;
	final byte[] content;
	final Vector children;

	Asn1Object(int tag, byte[] content, Vector children) {
		this.tag = tag;
		this.content = content;
		this.children = children;
	}

	final Asn1Object child(int index) {
		return (Asn1Object) children.elementAt(index);
	}
}

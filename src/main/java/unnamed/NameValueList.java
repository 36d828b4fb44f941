package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Reusable attribute set which may be written out directly to an
 * {@see XmlWriter}.
 */
public final class NameValueList {

	/** Name and value pairs. */
	private Vector pairs = new Vector(4);

	/**
	 * Add a name and value pair. This method ignores null names and values.
	 *
	 * @param name attribute name
	 * @param value attribute value
	 */
	public final void add(String name, String value) {
		// Skipping both keeps names and values strictly alternating, which writeTo relies on when
		// stepping by two.
		if (name == null || value == null) return;
		this.pairs.addElement(name);
		this.pairs.addElement(value);
	}

	/**
	 * Write this attribute set out to a writer.
	 *
	 * @param writer current writer
	 * @throws IOException
	 */
	public final void writeTo(XmlWriter writer) throws IOException {
		for (int index = 0; index < this.pairs.size(); index += 2) {
			writer.writeAttribute((String) this.pairs.elementAt(index), (String) this.pairs.elementAt(index + 1));
		}
	}
}

package unnamed;

import java.io.IOException;

/**
 * Denotes an object which may be written directly to an {@code XmlWriter}.
 */
public interface XmlWritable {

	/**
	 * Write this element to an XML writer.
	 *
	 * @param writer destination writer
	 * @throws IOException
	 */
	public void writeTo(XmlWriter writer) throws IOException;
}

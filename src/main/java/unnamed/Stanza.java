/*
 * Base for writable stanzas, carrying the optional id attribute.
 */
package unnamed;

import java.io.IOException;

public abstract class Stanza implements XmlWritable {
	public String id = null;

	public abstract void writeTo(XmlWriter paramXmlWriter) throws IOException;
}

/*
 * Writes one newline character through the writer.
 */
package unnamed;

import java.io.IOException;

/**
 * 用来写入换行符的
 */
public final class NewlineWriter extends Stanza {
	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.write("\n");
	}
}

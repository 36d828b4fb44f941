/*
 * Writes an empty subscribe element with jid and node, plus any extension entries; getExtensions
 * creates those entries on first use.
 */
package unnamed;

import java.io.IOException;

public class Subscribe implements XmlWritable {
	public String jid = null;
	public String node = null;
	private NameValueList extensions = null;

	public final NameValueList getExtensions() {
		if (this.extensions == null) {
			this.extensions = new NameValueList();
		}
		return this.extensions;
	}

	public void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("subscribe");
		paramXmlWriter.writeAttribute("jid", this.jid);
		paramXmlWriter.writeAttribute("node", this.node);
		// Extensions are written before closeEmptyTag, while the tag is still open.
		if (this.extensions != null)
			this.extensions.writeTo(paramXmlWriter);
		paramXmlWriter.closeEmptyTag();
	}
}

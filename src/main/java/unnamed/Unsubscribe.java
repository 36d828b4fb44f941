/*
 * Writes an empty unsubscribe element with node and jid taken from Subscribe, plus any extension
 * entries.
 */
package unnamed;

import java.io.IOException;

public final class Unsubscribe extends Subscribe implements XmlWritable {

	private String subid = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("unsubscribe");
		paramXmlWriter.writeAttribute("node", this.node);
		paramXmlWriter.writeAttribute("jid", this.jid);
		paramXmlWriter.writeAttribute("subid", null);
		// getExtensions creates an empty list when none exists, so it never returns null here.
		NameValueList localNameValueList = getExtensions();
		if (localNameValueList != null)
			localNameValueList.writeTo(paramXmlWriter);
		paramXmlWriter.closeEmptyTag();
	}
}

/*
 * Sends a GET IQ holding an empty nid element whose app and sid attributes come from the
 * constructor arguments, app id first.
 */
package unnamed;

import java.io.IOException;

public final class NidIq extends IqRequest {
	public NidIq(String paramString1, String paramString2) {
		super(GET);
		this.appId = paramString1;
		this.sessionId = paramString2;
	}

	private String appId = null;
	private String sessionId = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		// This header includes from but leaves out xml:lang.
		writeIqHeader(paramXmlWriter, true, true, false);

		paramXmlWriter.writeStartTag("nid");
		paramXmlWriter.writeAttribute("xmlns", "http://ovi.com/protocols/mb#nid");
		paramXmlWriter.writeAttribute("app", this.appId);
		paramXmlWriter.writeAttribute("sid", this.sessionId);
		paramXmlWriter.closeEmptyTag();
		paramXmlWriter.writeEndTag("iq");
	}
}

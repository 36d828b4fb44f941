/*
 * Sends a SET IQ whose auth element, in the auth namespace, holds an empty terminate child.
 */
package unnamed;

import java.io.IOException;

public final class TerminateIq extends IqRequest {
	public TerminateIq(String paramString) {
		super(SET);
		this.app = paramString;
	}

	private String app = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		writeIqHeader(paramXmlWriter, true, true, false);
		paramXmlWriter.writeStartTag("auth");
		paramXmlWriter.writeAttribute("xmlns", "http://ovi.com/protocols/mb#auth");
		// A null app leaves the app attribute out instead of writing it.
		if (this.app != null) {
			paramXmlWriter.writeAttribute("app", this.app);
		}
		paramXmlWriter.closeStartTag();

		paramXmlWriter.writeStartTag("terminate");
		paramXmlWriter.closeEmptyTag();

		paramXmlWriter.writeEndTag("auth");
		paramXmlWriter.writeEndTag("iq");
	}
}

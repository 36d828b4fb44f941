/*
 * Writes an error element with an optional numeric code and a type name from StanzaErrors. When
 * StanzaErrors maps conditionCode to a name, it also writes an empty condition element in the
 * stanzas namespace.
 */
package unnamed;

import java.io.IOException;

/**
 * iq类型错误
 */
public final class ErrorElement extends Stanza {
	public ErrorElement() {
	}

	private int code = -1;

	public int type = 0;
	private String errorText = null;
	private String condition = null;
	private int conditionCode = 0;

	public ErrorElement(int paramInt) {
		this.conditionCode = paramInt;
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("error");
		// -1 marks "no code", and the code attribute is then left out.
		if (this.code != -1) {
			paramXmlWriter.writeAttribute("code", Integer.toString(this.code));
		}
		paramXmlWriter.writeAttribute("type", StanzaErrors.getAuthTypeName(this.type));
		paramXmlWriter.closeStartTag();

		String str;
		// A condition code with no mapped name gives a bare error element with no condition child.
		if ((str = StanzaErrors.getErrorConditionName(this.conditionCode)) != null) {
			paramXmlWriter.writeStartTag(str);
			paramXmlWriter.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
			paramXmlWriter.closeEmptyTag();
		}

		paramXmlWriter.writeEndTag("error");
	}
}

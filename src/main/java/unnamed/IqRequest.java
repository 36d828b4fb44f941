/*
 * Base for outgoing IQ stanzas. Subclasses set addressing and type, call writeIqHeader to open the
 * iq element before their payload, and close it themselves with writeEndTag("iq"). The type is one
 * of the four constants: writeIqHeader maps it to its attribute name and parseType maps the name
 * back.
 */
package unnamed;

import java.io.IOException;

public abstract class IqRequest extends Stanza {
	protected String to = null;
	protected String from = null;
	protected int type = 0;
	private String description = null;
	private ErrorElement error = null;

	public static final int GET = 1;
	public static final int SET = 2;
	public static final int ERROR = 3;
	public static final int RESULT = 4;

	public IqRequest(int paramInt) {
		this.type = paramInt;
	}

	public final void setTo(String paramString) {
		this.to = paramString;
	}

	public final void setFrom(String paramString) {
		this.from = paramString;
	}

	public final void setType(int paramInt) {
		this.type = paramInt;
	}

	public final void setError(ErrorElement paramError) {
		this.error = paramError;
	}

	protected final void writeError(XmlWriter paramXmlWriter) throws IOException {
		if (this.error != null) {
			this.error.writeTo(paramXmlWriter);
		}
	}

	/**
	 * to and id are written every time; the second flag adds the from attribute and the third adds
	 * an xml:lang attribute.
	 */
	public final void writeIqHeader(XmlWriter paramXmlWriter, boolean paramBoolean1,
			boolean paramBoolean2, boolean paramBoolean3) throws IOException {
		paramXmlWriter.writeStartTag("iq");
		paramXmlWriter.writeAttribute("to", this.to);
		if (paramBoolean2) {
			paramXmlWriter.writeAttribute("from", this.from);
		}
		paramXmlWriter.writeAttribute("id", this.id);
		String str = null;
		// Any type outside 1 to 4 leaves str null for the type attribute.
		switch (this.type) {
		case 4:
			str = "result";
			break;

		case 3:
			str = "error";
			break;

		case 1:
			str = "get";
			break;

		case 2:
			str = "set";
			break;
		}

		paramXmlWriter.writeAttribute("type", str);
		if (paramBoolean3) {
			paramXmlWriter.writeAttribute("xml:lang", null);
		}
		paramXmlWriter.closeStartTag();
	}

	public final void writeHeader(XmlWriter paramXmlWriter) throws IOException {
		writeIqHeader(paramXmlWriter, true, true, true);
	}

	/**
	 * Matching ignores case, so "Result" gives 4; any other string, null included, throws
	 * IllegalArgumentException.
	 */
	public static final int parseType(String paramString) {
		if ("get".equalsIgnoreCase(paramString))
			return 1;
		if ("set".equalsIgnoreCase(paramString))
			return 2;
		if ("result".equalsIgnoreCase(paramString))
			return 4;
		if ("error".equalsIgnoreCase(paramString)) {
			return 3;
		}

		throw new IllegalArgumentException();
	}
}

/*
 * Writes an empty result iq that echoes id, to and from, without using the shared header helper.
 */
package unnamed;

import java.io.IOException;

/**
 * iq类型结果
 */
public final class IqResult extends IqRequest {
	public IqResult() {
		super(IqRequest.RESULT);
	}

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter.writeStartTag("iq");

		paramXmlWriter.writeAttribute("id", this.id);
		paramXmlWriter.writeAttribute("to", this.to);
		paramXmlWriter.writeAttribute("from", this.from);
		paramXmlWriter.writeAttribute("type", "result");
		// The iq closes as an empty tag, so no end tag follows.
		paramXmlWriter.closeEmptyTag();
	}
}

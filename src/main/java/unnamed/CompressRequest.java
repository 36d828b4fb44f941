/*
 * Writes a stream compression request that names one method. The element name and the namespace
 * can each be overridden through the public fields.
 */
package unnamed;

import java.io.IOException;

public final class CompressRequest extends Stanza {
	private final String method;

	public CompressRequest(String paramString) {
		// The method is mandatory, so a null value fails here at construction rather than later at
		// write time.
		if (paramString == null)
			throw new NullPointerException("");
		this.method = paramString;
	}

	public String compressNamespace = null;
	public String compressMethodName = null;

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		paramXmlWriter
				.writeStartTag(this.compressMethodName == null ? "compress"
						: this.compressMethodName);
		paramXmlWriter
				.writeAttribute("xmlns",
						this.compressNamespace == null ? "http://jabber.org/protocol/compress"
								: this.compressNamespace);
		paramXmlWriter.closeStartTag();
		paramXmlWriter.writeElement("method", this.method);
		// Uses the same name choice as the start tag so the end tag matches it.
		paramXmlWriter
				.writeEndTag(this.compressMethodName == null ? "compress" : this.compressMethodName);
	}
}

package unnamed;

import org.xml.sax.SAXException;

/**
 * {@code SAXException} raised for a {@link ParserException}.
 */
public final class XmlParseException extends SAXException {

	/**
	 * Create new exception.
	 *
	 * @param parserException underlying parse exception
	 */
	public XmlParseException(ParserException parserException) { super(parserException); }
}

package unnamed;

/**
 * Receives XML parsing events.
 */
public interface XmlEventHandler {

	/**
	 * Start of an element.
	 *
	 * @param tag tag name
	 * @param type element type
	 * @param attributes list of attributes
	 */
	public void startElement(String tag, int type, AttributeSource attributes) throws ParserException;

	/**
	 * End of an element.
	 *
	 * @param tag tag name
	 * @param type element type
	 */
	public void endElement(String tag, int type) throws ParserException;

	/**
	 * Element text.
	 *
	 * @param buffer buffer
	 * @param offset start position
	 * @param length number of characters
	 */
	public void characters(char[] buffer, int offset, int length) throws ParserException;
}

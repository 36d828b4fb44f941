package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for probe responses, over kXML2. Event types: 2 start tag, 3 end tag, 4 text.
 * Parse errors are reported as XmlParseException.
 */
public final class XmlParser2 {
	private final KXmlParser parser = new KXmlParser();

	public XmlParser2() {
	}

	/**
	 * Sets the input; nothing is read until next().
	 */
	public final void parse(InputStream input, String encoding) throws IOException, XmlParseException {
		try {
			parser.setInput(input, encoding);
		} catch (XmlPullParserException e) {
			throw new XmlParseException(new ParserException((short) 0));
		}
	}

	public final int next() throws IOException, XmlParseException {
		try {
			return parser.next();
		} catch (XmlPullParserException e) {
			throw new XmlParseException(new ParserException((short) 0));
		}
	}

	public final String getName() {
		return parser.getName();
	}

	/**
	 * Fails unless the current event has the given type, namespace and name (null matches any).
	 */
	public final void require(int type, String namespace, String name) throws IOException, XmlParseException {
		try {
			parser.require(type, namespace, name);
		} catch (XmlPullParserException e) {
			throw new XmlParseException(new ParserException((short) 0));
		}
	}

	/**
	 * On a start tag, reads its text content and stops on its end tag.
	 */
	public final String getText() throws IOException, XmlParseException {
		try {
			return parser.nextText();
		} catch (XmlPullParserException e) {
			throw new XmlParseException(new ParserException((short) 0));
		}
	}
}

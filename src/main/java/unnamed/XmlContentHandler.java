/*
 * Callbacks for document start and end, elements by qualified name, and text, each able to throw
 * XmlParseException.
 */
package unnamed;

import org.xml.sax.Attributes;

public interface XmlContentHandler {

    public void characters(char[] ch, int start, int len) throws XmlParseException;

    public void startDocument() throws XmlParseException;

    public void endElement(String qName) throws XmlParseException;

    public void endDocument() throws XmlParseException;

    public void startElement(String qName, Attributes atts) throws XmlParseException;
}

package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element with attributes, text and children.
 */
public final class XmlElement {

	/**
	 * Create new XmlElement with name.
	 *
	 * @param tag the tag name
	 */
	private XmlElement(String tag) {
		// A null tag is rejected because toString and the child lookups call methods on it.
		if (tag == null) throw new IllegalArgumentException("null name for XmlBlock");
		this.tag = tag;
	}

	/**
	 * Create new XmlElement with name and attributes.
	 *
	 * @param tag the tag name
	 * @param attributes list of attributes
	 */
	public XmlElement(String tag, Hashtable attributes) {
		this(tag);
		// The table is kept without copying, so getAttributes returns this same object.
		this.attributes = attributes;
	}

	/**
	 * Create new XmlElement with name and attributes.
	 *
	 * @param tag the tag name
	 * @param attributes list of attributes
	 */
	public XmlElement(String tag, AttributeSource attributes) {
		this(tag);
		this.attributes = attributes.asMap();
	}

	/**
	 * Append element text.
	 *
	 * @param buffer buffer
	 * @param offset start position
	 * @param length number of chars
	 */
	public final void appendText(char[] buffer, int offset, int length) {
		// With a cap set, text past it is dropped; e.g. cap 10, 8 held, 5 offered: only 2 are
		// kept.
		if (this.maxLength >= 0 && this.length + length > this.maxLength) length = this.maxLength - this.length;
		// Nothing is added once the cap is reached or for a zero-length call.
		if (length <= 0) return;
		StringBuffer s;
		if (this.content == null) {
			s = new StringBuffer(length);
		}
		else {
			// After getText the content is a String, so the next append copies it back into a new
			// StringBuffer.
			if (this.content.getClass() == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
				final String c = (String) this.content;
				s = new StringBuffer(c.length() + length);
				s.append(c);
			}
			else if (this.content.getClass() == (stringBufferClass == null ? (stringBufferClass = classForName("java.lang.StringBuffer")) : stringBufferClass)) {
				s = (StringBuffer) this.content;
			}
			else {
				// Content of any other class cannot take text.
				throw new IllegalStateException("Cannot append string to binary content");
			}
		}
		s.append(buffer, offset, length);
		// Counts only characters actually kept, so the cap check stays exact.
		this.length = this.length + length;
		this.content = s;
	}

	/**
	 * Add a single child block to the end of the child list.
	 *
	 * @param block child element
	 */
	public final void addChild(XmlElement block) {
		// Null children are ignored; others go after the last child.
		if (block != null) insertChild(block, this.children.size());
	}

	/**
	 * Insert a new child block at an arbitrary position.
	 *
	 * @param block the child to insert
	 * @param index the child position
	 * @return true if success
	 */
	private boolean insertChild(XmlElement block, int index) {
		if (block == null) return false;
		try {
			// An index outside 0 to size throws here and is reported as false.
			this.children.insertElementAt(block, index);
			return true;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Get the block name.
	 *
	 * @return block name
	 */
	public final String getTag() { return this.tag; }

	/**
	 * Get block attribute.
	 *
	 * @param name name of the attribute
	 * @return attribute value, or null if not found
	 */
	public final String getAttribute(String name) { return name == null ? null : (String) this.attributes.get(name); }

	/**
	 * Access attributes.
	 *
	 * @return list of attributes
	 */
	public final Hashtable getAttributes() { return this.attributes; }

	/**
	 * Get element text; returns {@code null} if there is no text.
	 *
	 * @return element text
	 */
	public final String getText() {
		if (this.content == null) return null;
		final Class type;
		// Text held in a StringBuffer is turned into a String once and stored, so later calls
		// reuse it.
		if ((type = this.content.getClass()) == (stringBufferClass == null ? (stringBufferClass = classForName("java.lang.StringBuffer")) : stringBufferClass)) {
			final StringBuffer s;
			final String c;
			c = (s = (StringBuffer) this.content).toString();
			this.content = c;
			return c;
		}
		// Content of any other class yields no text.
		if (type == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) return (String) this.content;
		if (type == (bnClass == null ? (bnClass = classForName("bn")) : bnClass)) return null;
		return null;
	}

	/**
	 * Get the number of children this element contains.
	 *
	 * @return child count
	 */
	public final int getChildCount() { return this.children.size(); }

	/**
	 * Get a child element by index.
	 *
	 * @param index child index
	 * @return child element, or null if not found
	 */
	public final XmlElement getChild(int index) {
		try {
			// Any index out of range, negative included, gives null instead of an exception.
			return (XmlElement) this.children.elementAt(index);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Get child elements by name.
	 *
	 * @param name child name
	 * @return child vector
	 */
	public final Vector getChildrenNamed(String name) {
		final Vector vector;
		vector = new Vector();
		XmlElement element;
		final Enumeration e;
		e = children.elements();
		while (e.hasMoreElements()) {
			// A null name never matches, since tags are never null.
			if ((element = (XmlElement) (e.nextElement())).tag.equals(name)) vector.addElement(element);
		}
		return vector;
	}

	/**
	 * Get the first child.
	 *
	 * @return first child element
	 */
	public final XmlElement getFirstChild() {
		return this.children.isEmpty() ? null : (XmlElement) this.children.elementAt(0);
	}

	/**
	 * Find the first child with the given name.
	 *
	 * @param name name of the element
	 * @return first matching child element
	 */
	public final XmlElement findChild(String name) {
		return findChildInNamespace(name, null);
	}

	/**
	 * Find the first child with the given name, with or without the given
	 * namespace prefix.
	 *
	 * @param name name of the element
	 * @param namespace namespace prefix
	 * @return first matching child element
	 */
	public final XmlElement findChildInNamespace(String name, String namespace) {
		XmlElement element;
		final Enumeration c;
		c = this.children.elements();
		while (c.hasMoreElements()) {
			if ((element = (XmlElement) (c.nextElement())).tag.equals(name)) return element;
			// The prefix is joined directly to the name, so it must carry its own separator; e.g.
			// "x:" and "item" match "x:item".
			if (namespace != null && (namespace + name).equals(element.tag)) return element;
		}
		return null;
	}

	/**
	 * Get child element text by name.
	 *
	 * @param name name of element
	 * @param namespace namespace prefix of element
	 * @return child text, or null if not found
	 */
	public final String getChildText(String name, String namespace) {
		final XmlElement child;
		child = this.findChildInNamespace(name, namespace);
		return child == null ? null : child.getText();
	}

	/**
	 * Get children within this element.
	 *
	 * @return children vector
	 */
	public final Vector getChildren() { return this.children; }

	/**
	 * Access element text for all children by name.
	 *
	 * @param name element name
	 * @return element text vector
	 */
	public final Vector getTextsNamed(String name) {
		Vector vector;
		vector = new Vector();
		XmlElement element;
		final int childrenSize;
		childrenSize = this.children.size();
		for (int childIndex = 0; childIndex < childrenSize; childIndex++) {
			// Matching children without text add null, so the result has one entry per match.
			if ((element = (XmlElement) this.children.elementAt(childIndex)).tag.equals(name)) vector.addElement(element.getText());
		}
		return vector;
	}

	public final String toString() {
		StringBuffer buffer;
		buffer = new StringBuffer();
		// -1 turns off every length check.
		writeXml(buffer, -1);
		return buffer.toString();
	}

	/**
	 * Append this element as XML to a buffer.
	 *
	 * @param buffer string buffer
	 * @param maxLength maximum string length, -1 for no limit
	 * @return false if the output was truncated
	 */
	private boolean writeXml(StringBuffer buffer, int maxLength) {
		// Checked before each element, so output stops at the first element starting past the
		// limit.
		if (maxLength != -1 && buffer.length() >= maxLength) {
			buffer.append("...");
			return false;
		}
		buffer.append('<');
		buffer.append(this.tag);
		final Enumeration attributeKeys;
		attributeKeys = this.attributes.keys();
		String name;
		String value;
		while (attributeKeys.hasMoreElements()) {
			name = (String) attributeKeys.nextElement();
			value = (String) this.attributes.get(name);
			buffer.append(' ');
			buffer.append(name);
			buffer.append("=\"");
			buffer.append(value);
			buffer.append('\"');
		}
		String text;
		// getText also turns buffered text into a String here.
		if ((text = this.getText()) == null && this.children.isEmpty()) {
			buffer.append("/>");
		}
		else {
			buffer.append(">");
			if (text != null) {
				String escapedText;
				// Text that would reach the limit is replaced whole by "..." rather than cut.
				if ((escapedText = ConnectionFactory.escapeXml(text)) != null && maxLength != -1 && buffer.length() + escapedText.length() >= maxLength) {
					buffer.append("...");
					return false;
				}
				buffer.append(escapedText);
			}
			if (!this.children.isEmpty()) {
				XmlElement element;
				final Enumeration e;
				e = this.children.elements();
				while (e.hasMoreElements()) {
					if (!(element = (XmlElement) (e.nextElement())).writeXml(buffer, maxLength)) {
						// Each enclosing element adds its own "...", so deep truncation ends in
						// several.
						buffer.append("...");
						return false;
					}
				}
			}
			buffer.append("</");
			buffer.append(this.tag);
			buffer.append('>');
		}
		// Reaching the limit only with this closing tag still reports truncation.
		if (maxLength != -1 && buffer.length() >= maxLength) return false;
		return true;
	}

	/** Tag name. */
	private String tag;

	/** List of attributes. */
	private Hashtable attributes = new Hashtable();

	/** Element text. */
	private Object content;

	/** List of children. */
	private Vector children = new Vector();

	/** Maximum length of text. */
	private int maxLength = -1;

	/** Length of text. */
	private int length = 0;

	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// Turns a missing core class into an unchecked error.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/** Class reference. */
	private static Class bnClass;

	/** StringBuffer class. */
	private static Class stringBufferClass;

	/** String class. */
	private static Class stringClass;
}

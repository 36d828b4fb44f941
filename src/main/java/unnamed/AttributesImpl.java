/*
 * Keeps XML attributes in one Hashtable that serves both the AttributeSource methods and the SAX
 * Attributes methods. addAttribute, clear and the two constructors fill or reset the table, and
 * every lookup reads it. Only name-based SAX lookups reach the table: getValue(qname) and
 * getType(qname) find entries, while the index-based and namespace-based lookups return null or -1
 * whatever the index or name.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Stores XML attributes in a Hashtable, accessible both as an
 * {@link AttributeSource} and as SAX {@code Attributes}.
 */
public final class AttributesImpl implements AttributeSource, Attributes {

	/** Attributes. */
	private final Hashtable attributes;

	/**
	 * Create new list of attributes.
	 *
	 * @param length number of attributes expected (ignored)
	 */
	public AttributesImpl(int length) {
		// The length argument is not used; the table starts at capacity 1 and grows as attributes
		// are added.
		this.attributes = new Hashtable(1);
	}

	/**
	 * Create new list of attributes.
	 *
	 * @param attributes list of initial attribute list
	 */
	public AttributesImpl(Hashtable attributes) {
		// The caller's table is stored as is, so later changes through addAttribute or clear and
		// changes by the caller are shared.
		this.attributes = attributes;
	}

	public final void clear() {
		attributes.clear();
	}

	public final void addAttribute(String key, String value) {
		// Hashtable.put rejects null keys or values with NullPointerException, and a repeated key
		// replaces the earlier value.
		attributes.put(key, value);
	}

	public final Hashtable asMap() {
		return MiscUtils.copyHashtable(attributes);
	}

	public final String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public final boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	public final String toString() {
		StringBuffer buffer;
		buffer = new StringBuffer();
		final Enumeration keys;
		keys = attributes.keys();
		String key;
		String value;
		// Pairs come out in the table's enumeration order, and a separator is added only while
		// keys remain, e.g. one entry a=1 gives "a='1'".
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			value = (String) attributes.get(key);
			buffer.append(key).append('=').append('\'').append(value).append('\'');
			if (keys.hasMoreElements()) buffer.append(", ");
		}
		return buffer.toString();
	}

	// Implementation of Attributes.

	public final int getLength() {
		// Counts the table's entries, yet getValue(int) returns null for every index.
		return this.attributes == null ? 0 : this.attributes.size();
	}

	public final int getIndex(String uri, String localname) { return -1; }

	public final int getIndex(String qname) { return -1; }

	public final String getLocalName(int index) { return null; }

	public final String getQName(int index) { return null; }

	public final String getType(int index) {
		getValue(index);
		// Gives "CDATA" for any index.
		return "CDATA";
	}

	public final String getType(String uri, String localName) { return null; }

	public final String getType(String qname) {
		String value;
		// "CDATA" only when the qualified name maps to a value, otherwise null.
		if ((value = getValue(qname)) != null) return "CDATA";
		return null;
	}

	public final String getURI(int index) { return null; }

	public final String getValue(int index) { return null; }

	public final String getValue(String uri, String localName) { return null; }

	public final String getValue(String qname) {
		return (String) this.attributes.get(qname);
	}
}

package unnamed;

import java.util.Hashtable;

/**
 * Read access to a set of attributes.
 */
public interface AttributeSource {

	/**
	 * Get a string value for an attribute, {@code null} if the attribute is
	 * missing.
	 *
	 * @param name name of attribute
	 * @return attribute value
	 */
	String getAttribute(String name);

	/**
	 * Does an attribute exist?
	 *
	 * @param name name of attribute
	 * @return true if exists, otherwise false
	 */
	boolean hasAttribute(String name);

	/**
	 * Access the attributes as a Hashtable.
	 *
	 * @return values contained within this object
	 */
	Hashtable asMap();
}

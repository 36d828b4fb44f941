package unnamed;

/**
 * XML text unescaping.
 */
public final class XmlUnescaper {

	/** XML entity names. */
	private static String[] entityNames = {
		"amp", "quot", "apos", "gt", "lt"
	};

	/** XML entity values. */
	private static char[] entityChars = {
		'&', '\"', '\'', '>', '<'
	};

	/**
	 * Unescape an XML string.<p>
	 *
	 * Converts named and numeric entities to characters, repeating until no
	 * further entity is replaced.
	 *
	 * @param escapedValue string to unescape
	 * @return unescaped string, otherwise {@code escapedValue}
	 */
	public static String unescape(String escapedValue) {
		String unescapedValue;
		// Each pass may expose a new entity, so passes repeat until one replaces nothing; e.g.
		// "&amp;lt;" becomes "&lt;" and then "<".
		while ((unescapedValue = unescapeRecursive(escapedValue)) != null) {
			escapedValue = unescapedValue;
		}
        return escapedValue;
	}

	/**
	 * Single unescaping pass for {@link #unescape(String)}.
	 *
	 * @return unescaped string, or {@code null} if nothing was replaced
	 */
	private static String unescapeRecursive(String value) {
		if (value == null) return null;
		int startIndex;
		startIndex = -1;
		int valueLength;
		valueLength = value.length();
		StringBuffer unescaped;
		unescaped = null;
		char valueChar;
		int entityChar;
		for (int index = 0; index < valueLength; index++) {
			if ((valueChar = value.charAt(index)) == '&') {
				if (unescaped != null && startIndex >= 0) unescaped.append(value.substring(startIndex, index));
				startIndex = index;
			}
			else if (startIndex >= 0 && (valueChar == ';' || ((index - startIndex) > 6 && value.charAt(startIndex + 1) != '#'))) {
				String entityName;
				// A candidate entity ends at ';', or, unless numeric, is cut off once the index
				// reaches seven past the '&'.
				entityName = value.substring(startIndex, index + 1);
				String name;
				name = entityName;
				if (entityName.charAt(0) == '&') name = name.substring(1);
				if (name.charAt(name.length() - 1) == ';') name = name.substring(0, name.length() - 1);
				entityChar = '\0';
				if (name.length() != 0) {
					if (name.charAt(0) == '#') {
						int entityNumberStart;
						entityNumberStart = 1;
						int entityNumberRadix;
						entityNumberRadix = 10;
						if (name.length() > 1 && name.charAt(1) == 'x') {
							entityNumberStart = 2;
							entityNumberRadix = 16;
						}
						try {
							entityChar = Integer.parseInt(name.substring(entityNumberStart), entityNumberRadix);
						} catch (NumberFormatException e) {
							entityChar = '\0';
						}
						if (entityChar < 0 || entityChar > 0x10FFFF) entityChar = '\0';
					}
					else {
						for (int count = 0; count < entityNames.length; count++) {
							if (entityNames[count].equals(name)) {
								entityChar = entityChars[count];
								break;
							}
						}
					}
				}
				if (entityChar != '\0') {
					// The output buffer is created only on the first replacement, seeded with the
					// text before that entity.
					if (unescaped == null) {
						unescaped = new StringBuffer(value.length());
						if (startIndex > 0) unescaped.append(value.substring(0, startIndex));
					}
					if (entityChar > 0xFFFF) {
						entityChar -= 0x10000;
						unescaped.append((char) (0xD800 + (entityChar >> 10)));
						unescaped.append((char) (0xDC00 + (entityChar & 0x3FF)));
					} else {
						unescaped.append((char) entityChar);
					}
					startIndex = -1;
				}
				else {
					if (unescaped != null) unescaped.append(value.substring(startIndex, index + 1));
					startIndex = -1;
				}
			}
			else if (unescaped != null && startIndex == -1) {
				unescaped.append((char) valueChar);
			}
		}
		String result;
		// A null result tells unescape that this pass changed nothing.
		if (unescaped == null) {
			result = null;
		}
		else {
			// Text from an unfinished entity at the very end is appended as is.
			if (startIndex != -1) {
				String entityName;
				entityName = value.substring(startIndex, valueLength);
				if (unescaped.length() < valueLength) unescaped.append(entityName);
			}
			result = unescaped.toString();
        }
        return result;
	}
}

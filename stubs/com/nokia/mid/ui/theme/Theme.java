/*
 * Stand-in for the phone's com.nokia.mid.ui.theme.Theme: the elements of a UI theme by group and
 * name. The stand-in theme is a light one: black list text on white, highlighted items in blue.
 */
package com.nokia.mid.ui.theme;

import java.util.Hashtable;

public class Theme {

	private final Hashtable elements = new Hashtable();

	Theme() {
		elements.put("list/itemColor", new ColorElement(0xFF000000));
		elements.put("list/itemHighLight", new ColorElement(0xFF1E64C8));
	}

	/** The element, or null if the theme has none of that group and name. */
	public Object getElement(String group, String name) {
		return elements.get(group + "/" + name);
	}
}

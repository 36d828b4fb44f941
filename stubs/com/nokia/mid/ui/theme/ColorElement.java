/*
 * Stand-in for the phone's com.nokia.mid.ui.theme.ColorElement: a theme colour.
 */
package com.nokia.mid.ui.theme;

public class ColorElement {

	private final int color;

	ColorElement(int color) {
		this.color = color;
	}

	/** The colour as 0xAARRGGBB. */
	public int getColor() {
		return color;
	}
}

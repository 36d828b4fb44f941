/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectGraphics (Nokia UI API): ARGB colours on a
 * Graphics. MicroEmulator's Graphics has no alpha, so the colour is drawn opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setARGBColor(int argb) {
		graphics.setColor(argb & 0xFFFFFF);
	}
}

/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils (Nokia UI API): ARGB drawing, images and
 * fonts of any pixel size, over MicroEmulator's LCDUI.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/**
	 * A mutable image of the given size filled with argb. MicroEmulator's mutable images are
	 * opaque and start white (the screens' background), so a fully transparent argb leaves them
	 * white and any other alpha is dropped.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		if ((argb >>> 24) != 0) {
			Graphics g = image.getGraphics();
			g.setColor(argb & 0xFFFFFF);
			g.fillRect(0, 0, width, height);
		}
		return image;
	}

	/**
	 * The font nearest to a pixel size: MicroEmulator has only the three MIDP sizes, so the size
	 * picks small (below 12), medium (below 18) or large.
	 */
	public static Font getFont(int face, int style, int pixelSize) {
		int size = pixelSize < 12 ? Font.SIZE_SMALL : pixelSize < 18 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
		return Font.getFont(face, style, size);
	}
}

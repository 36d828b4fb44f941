/*
 * Stand-in for the phone's com.nokia.mid.ui.lcdui.Indicator: a status-bar icon (see
 * IndicatorManager).
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Image;

public class Indicator {

	final int id;
	final Image image;

	public Indicator(int id, Image image) {
		this.id = id;
		this.image = image;
	}
}

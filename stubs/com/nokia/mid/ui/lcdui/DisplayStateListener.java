/*
 * Stand-in for the phone's com.nokia.mid.ui.lcdui.DisplayStateListener: told when a MIDlet's
 * display comes to the foreground (active) or leaves it. See LCDUIUtils.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {

	void displayActive(Display display);

	void displayInactive(Display display);
}

/*
 * Stand-in for the phone's com.nokia.mid.ui.lcdui.LCDUIUtils: whether a display is active (the
 * phone's screen is on and shows this MIDlet), and a listener told when that changes. The stand-in
 * phone keeps that state here: the display is active from the start unless the system property
 * standin.display is "off", and setDisplayActive switches it (for the start and for tests). A
 * listener hears every change, on a thread of its own.
 */
package com.nokia.mid.ui.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;

public class LCDUIUtils {

	/** Displays switched on (TRUE) or off (FALSE); the others are as the phone started. */
	private static final Hashtable states = new Hashtable();

	/** Listeners by display. */
	private static final Hashtable listeners = new Hashtable();

	private static final boolean startInactive = "off".equals(System.getProperty("standin.display"));

	public static synchronized boolean isDisplayActive(Display display) {
		Boolean state = (Boolean) states.get(display);
		return state != null ? state.booleanValue() : !startInactive;
	}

	/** Switches the display on or off, telling its listener on a thread of its own. */
	public static void setDisplayActive(Display display, boolean active) {
		DisplayStateListener listener;
		synchronized (LCDUIUtils.class) {
			if (active == isDisplayActive(display))
				return;
			states.put(display, active ? Boolean.TRUE : Boolean.FALSE);
			listener = (DisplayStateListener) listeners.get(display);
		}
		if (listener != null)
			tell(listener, display, active);
	}

	public static void setDisplayStateListener(Display display, DisplayStateListener listener) {
		synchronized (LCDUIUtils.class) {
			if (listener == null) {
				listeners.remove(display);
				return;
			}
			listeners.put(display, listener);
		}
	}

	/** Tells listener on a new thread. */
	private static void tell(final DisplayStateListener listener, final Display display, final boolean active) {
		new Thread("DisplayState") {
			public void run() {
				synchronized (LCDUIUtils.class) {
					if (listeners.get(display) != listener || active != isDisplayActive(display))
						return;
				}
				if (active)
					listener.displayActive(display);
				else
					listener.displayInactive(display);
			}
		}.start();
	}
}

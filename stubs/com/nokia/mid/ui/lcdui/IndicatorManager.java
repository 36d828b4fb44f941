/*
 * Stand-in for the phone's com.nokia.mid.ui.lcdui.IndicatorManager: the MIDlet's icons in the
 * phone's status bar. MicroEmulator has no status bar, so the stand-in keeps the shown indicators
 * and prints a line when one is shown or all are removed.
 */
package com.nokia.mid.ui.lcdui;

import java.util.Vector;

public class IndicatorManager {

	private static final IndicatorManager instance = new IndicatorManager();

	private final Vector indicators = new Vector();

	public static IndicatorManager getIndicatorManager() {
		return instance;
	}

	/** Shows indicator in the status bar; show false adds it hidden. */
	public synchronized void appendIndicator(Indicator indicator, boolean show) {
		if (!indicators.contains(indicator))
			indicators.addElement(indicator);
		if (show)
			System.out.println("[status bar] indicator " + indicator.id + " shown");
	}

	/** Removes all of this MIDlet's indicators. */
	public synchronized void shutdownIndicatorManager() {
		if (!indicators.isEmpty())
			System.out.println("[status bar] indicators removed");
		indicators.removeAllElements();
	}
}

/*
 * Stand-in for the phone's com.nokia.mid.s40.bg.BGUtils (background MIDlets): which MIDlets of a
 * suite run. On the stand-in phone those are the MIDlets the Launcher started.
 */
package com.nokia.mid.s40.bg;

public class BGUtils {

	/** The numbers (MIDlet-n) of the running MIDlets of the suite of that vendor and name. */
	public static int[] getRunningMIDlets(String vendor, String name) {
		return com.nokia.mid.impl.jms.core.Launcher.getLauncher().getRunning(vendor, name);
	}
}

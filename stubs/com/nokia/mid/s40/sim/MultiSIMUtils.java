/*
 * Stand-in for the phone's com.nokia.mid.s40.sim.MultiSIMUtils (dual-SIM phones). The stand-in
 * phone makes its connections over SIM 1.
 */
package com.nokia.mid.s40.sim;

public class MultiSIMUtils {

	/** The SIM slot (1 or 2) that serves the given kind of connection. */
	public static int getActiveSIMSlot(int service) {
		return 1;
	}
}

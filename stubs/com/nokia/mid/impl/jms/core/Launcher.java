/*
 * Stand-in for the phone's com.nokia.mid.impl.jms.core.Launcher (the Java manager's MIDlet
 * launcher): starts a MIDlet of an installed suite (see MIDletRegistry) in this emulator, beside
 * the running MIDlet, with a MIDlet context of its own. It keeps the MIDlets it started while
 * they run (see BGUtils).
 */
package com.nokia.mid.impl.jms.core;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class Launcher {

	private static final Launcher instance = new Launcher();

	/** MIDlets started here: each {MIDletSuite, Integer midletNo, MIDlet}. */
	private final Vector started = new Vector();

	public static Launcher getLauncher() {
		return instance;
	}

	/**
	 * Starts MIDlet number midletNo (0 is the first) of suite suiteId, unless it already runs. The
	 * last two arguments are not used by the stand-in.
	 */
	public void launchMIDlet(int suiteId, int midletNo, String arg1, String arg2) {
		final MIDletSuite suite = MIDletRegistry.getMIDletRegistry().getSuite(suiteId);
		final int number = midletNo < 1 ? 1 : midletNo;
		final String className = suite == null ? null : suite.getMIDletClass(number);
		if (className == null)
			throw new IllegalArgumentException("No MIDlet " + number + " in suite " + suiteId);
		synchronized (started) {
			if (isRunning(suite, number))
				return;
		}
		Thread thread = new Thread("MIDlet " + className) {
			public void run() {
				try {
					// the MIDlet the phone shows now; MicroEmulator makes the started one current
					MIDlet shown = MIDletBridge.getCurrentMIDlet();
					MIDletBridge.setThreadMIDletContext(new MIDletContext());
					MIDlet midlet = (MIDlet) Class.forName(className).newInstance();
					synchronized (started) {
						started.addElement(new Object[] { suite, new Integer(number), midlet });
					}
					MIDletBridge.getMIDletAccess(midlet).startApp();
					// a MIDlet that shows no screen leaves the phone showing the one before
					if (shown != null && Display.getDisplay(midlet).getCurrent() == null)
						MIDletBridge.setCurrentMIDlet(shown);
				} catch (Throwable e) {
					System.err.println("Launcher: " + className + " failed to start: " + e);
				}
			}
		};
		thread.start();
	}

	/**
	 * Ends the MIDlets of the suite (vendor, name) started here that still run, as the phone's task
	 * manager does: destroyApp(true) in the MIDlet's context, then the context is dropped.
	 */
	public boolean stop(String vendor, String name) {
		Vector ending = running(vendor, name);
		for (int i = 0; i < ending.size(); i++) {
			final MIDlet midlet = (MIDlet) ((Object[]) ending.elementAt(i))[2];
			Thread thread = new Thread("MIDlet end") {
				public void run() {
					MIDletContext context = MIDletBridge.getMIDletContext(midlet);
					MIDletBridge.setThreadMIDletContext(context);
					try {
						MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
					} catch (Throwable e) {
					}
					MIDletBridge.destroyMIDletContext(context);
				}
			};
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		return ending.size() > 0;
	}

	/** The numbers of the MIDlets of the suite (vendor, name) started here that still run (for BGUtils). */
	public int[] getRunning(String vendor, String name) {
		Vector entries = running(vendor, name);
		int[] result = new int[entries.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) ((Object[]) entries.elementAt(i))[1]).intValue();
		return result;
	}

	/** Whether MIDlet number of suite was started here and still runs. */
	private boolean isRunning(MIDletSuite suite, int number) {
		Vector entries = running(suite.getJADProperty("MIDlet-Vendor"), suite.getJADProperty("MIDlet-Name"));
		for (int i = 0; i < entries.size(); i++)
			if (((Integer) ((Object[]) entries.elementAt(i))[1]).intValue() == number)
				return true;
		return false;
	}

	/** The entries {suite, number, MIDlet} of the suite (vendor, name) started here that still run; drops destroyed ones. */
	private Vector running(String vendor, String name) {
		Vector entries = new Vector();
		synchronized (started) {
			for (int i = started.size() - 1; i >= 0; i--) {
				Object[] entry = (Object[]) started.elementAt(i);
				MIDletSuite suite = (MIDletSuite) entry[0];
				if (MIDletBridge.getMIDletContext((MIDlet) entry[2]) == null)
					started.removeElementAt(i);
				else if (vendor.equals(suite.getJADProperty("MIDlet-Vendor")) && name.equals(suite.getJADProperty("MIDlet-Name")))
					entries.insertElementAt(entry, 0);
			}
		}
		return entries;
	}
}

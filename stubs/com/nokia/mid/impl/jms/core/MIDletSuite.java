/*
 * Stand-in for the phone's com.nokia.mid.impl.jms.core.MIDletSuite: an installed MIDlet suite, its
 * JAD and its icons (see MIDletRegistry).
 */
package com.nokia.mid.impl.jms.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class MIDletSuite {

	private final int id;
	private final String jadPath;
	Hashtable properties = new Hashtable();
	boolean installed;

	MIDletSuite(int id, String jadPath) {
		this.id = id;
		this.jadPath = jadPath;
	}

	public int getMIDletId() {
		return id;
	}

	/** The phone path of the suite's JAD, e.g. C:\predefjava\predefappsgames\App.jad. */
	public String getJADFilePath() {
		return jadPath;
	}

	public String getJADProperty(String name) {
		return (String) properties.get(name);
	}

	/** The icon of MIDlet number midletNo (MIDlet-n: name, icon, class), or null. */
	public byte[] getIcon(int midletNo) {
		String midlet = getJADProperty("MIDlet-" + midletNo);
		int comma = midlet == null ? -1 : midlet.indexOf(',');
		int next = comma == -1 ? -1 : midlet.indexOf(',', comma + 1);
		return next == -1 ? null : resource(midlet.substring(comma + 1, next).trim());
	}

	/** The suite's icon (MIDlet-Icon), or null. */
	public byte[] getIcon() {
		return resource(getJADProperty("MIDlet-Icon"));
	}

	/** The MIDlet class of MIDlet number midletNo, or null. */
	String getMIDletClass(int midletNo) {
		String midlet = getJADProperty("MIDlet-" + midletNo);
		int comma = midlet == null ? -1 : midlet.lastIndexOf(',');
		return comma == -1 ? null : midlet.substring(comma + 1).trim();
	}

	/** A resource of the suite's jar: its classes and resources are on the emulator's class path. */
	private static byte[] resource(String name) {
		if (name == null || name.length() == 0)
			return null;
		InputStream in = MIDletSuite.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			in.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}

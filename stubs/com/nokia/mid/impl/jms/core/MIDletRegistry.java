/*
 * Stand-in for the phone's com.nokia.mid.impl.jms.core.MIDletRegistry (the Java manager's list of
 * installed MIDlet suites). The stand-in phone keeps each installed suite as a JAD file in
 * C:\predefjava\predefappsgames\ of the emulator's JSR-75 file system
 * (file:///C:/predefjava/predefappsgames/NAME.jad); the suite's classes and resources are on the
 * emulator's class path, so Launcher can start its MIDlets.
 */
package com.nokia.mid.impl.jms.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class MIDletRegistry {

	/** The folder of installed suites, as a phone path and as a JSR-75 URL. */
	static final String FOLDER = "C:\\predefjava\\predefappsgames\\";
	private static final String FOLDER_URL = "file:///C:/predefjava/predefappsgames/";

	private static final MIDletRegistry instance = new MIDletRegistry();

	/** Every suite seen so far; a suite's id is its index + 1. */
	private final Vector suites = new Vector();

	public static MIDletRegistry getMIDletRegistry() {
		return instance;
	}

	/** The installed suite of that vendor and name, or null. */
	public synchronized MIDletSuite findMIDletSuite(String vendor, String name) {
		scan();
		for (int i = 0; i < suites.size(); i++) {
			MIDletSuite suite = (MIDletSuite) suites.elementAt(i);
			if (suite.installed && vendor.equals(suite.getJADProperty("MIDlet-Vendor"))
					&& name.equals(suite.getJADProperty("MIDlet-Name")))
				return suite;
		}
		return null;
	}

	/** All installed suites (for the JSR-211 Registry stand-in). */
	public synchronized MIDletSuite[] getMIDletSuites() {
		scan();
		Vector installed = new Vector();
		for (int i = 0; i < suites.size(); i++)
			if (((MIDletSuite) suites.elementAt(i)).installed)
				installed.addElement(suites.elementAt(i));
		MIDletSuite[] result = new MIDletSuite[installed.size()];
		installed.copyInto(result);
		return result;
	}

	/** The installed suite of that id, or null. */
	synchronized MIDletSuite getSuite(int id) {
		scan();
		MIDletSuite suite = id >= 1 && id <= suites.size() ? (MIDletSuite) suites.elementAt(id - 1) : null;
		return suite != null && suite.installed ? suite : null;
	}

	/** Reads the JADs in the folder again: suites may be installed, changed or removed at any time. */
	private void scan() {
		for (int i = 0; i < suites.size(); i++)
			((MIDletSuite) suites.elementAt(i)).installed = false;
		try {
			FileConnection folder = (FileConnection) Connector.open(FOLDER_URL, Connector.READ);
			try {
				if (!folder.exists())
					return;
				for (Enumeration files = folder.list("*.jad", true); files.hasMoreElements();) {
					String file = (String) files.nextElement();
					Hashtable properties = readJad(FOLDER_URL + file);
					MIDletSuite suite = null;
					for (int i = 0; i < suites.size() && suite == null; i++)
						if (((MIDletSuite) suites.elementAt(i)).getJADFilePath().equals(FOLDER + file))
							suite = (MIDletSuite) suites.elementAt(i);
					if (suite == null) {
						suite = new MIDletSuite(suites.size() + 1, FOLDER + file);
						suites.addElement(suite);
					}
					suite.properties = properties;
					suite.installed = true;
				}
			} finally {
				folder.close();
			}
		} catch (IOException e) {
			// no readable folder: nothing installed
		}
	}

	/** The "Name: value" lines of a JAD (UTF-8). */
	private static Hashtable readJad(String url) throws IOException {
		FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			InputStream in = file.openInputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			in.close();
		} finally {
			file.close();
		}
		Hashtable properties = new Hashtable();
		String text = new String(bytes.toByteArray(), "UTF-8");
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String line = text.substring(start, end).trim();
			int colon = line.indexOf(':');
			if (colon > 0)
				properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			start = end + 1;
		}
		return properties;
	}
}

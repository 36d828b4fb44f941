/*
 * Stand-in for the phone's com.nokia.mid.impl.jms.file.File (the Java manager's native file
 * access): a file by its phone path, e.g. C:\predefjava\predefappsgames\App.jad. The stand-in
 * reaches it through the emulator's JSR-75 file system (the same root as file:///C:/...).
 */
package com.nokia.mid.impl.jms.file;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class File {

	final String url;

	private File(String url) {
		this.url = url;
	}

	/** The file at a phone path ("C:\dir\name" or "C:/dir/name") or a file:/// URL. */
	public static File getFile(String path) {
		if (path.startsWith("file://"))
			return new File(path);
		String name = path.replace('\\', '/');
		return new File(name.startsWith("/") ? "file://" + name : "file:///" + name);
	}

	public boolean exists() throws IOException {
		FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
		try {
			return connection.exists();
		} finally {
			connection.close();
		}
	}
}

/*
 * Stand-in for the phone's com.nokia.mid.impl.jms.file.FileInputStream: reads a File (see File)
 * through the emulator's JSR-75 file system.
 */
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileInputStream extends InputStream {

	private final FileConnection connection;
	private final InputStream in;

	public FileInputStream(File file) throws IOException {
		connection = (FileConnection) Connector.open(file.url, Connector.READ);
		try {
			in = connection.openInputStream();
		} catch (IOException e) {
			connection.close();
			throw e;
		}
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public void close() throws IOException {
		try {
			in.close();
		} finally {
			connection.close();
		}
	}
}

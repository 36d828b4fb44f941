/*
 * Stand-in for the phone's "localmsg" protocol: an in-JVM local-message bus for MicroEmulator.
 * MicroEmulator's Connector opens "PROTOCOL://..." through the class org.microemu.cldc.PROTOCOL.Connection.
 * "localmsg://:NAME" opens the server NAME; "localmsg://NAME" connects a client to the server NAME
 * open in this JVM (ConnectionNotFoundException if there is none). Messages are byte arrays both
 * ways, one send is one receive; receive blocks; closing either end makes a pending receive throw
 * IOException, and closing a server makes a pending acceptAndOpen throw.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

public class Connection implements ConnectionImplementation {

	private static final String SCHEME = "localmsg://";

	/** Open servers by name. */
	private static final Hashtable servers = new Hashtable();

	public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts) throws IOException {
		if (!url.startsWith(SCHEME) || url.length() == SCHEME.length())
			throw new IllegalArgumentException("Invalid localmsg URL: " + url);
		String name = url.substring(SCHEME.length());
		synchronized (servers) {
			if (name.startsWith(":")) {
				name = name.substring(1);
				if (servers.containsKey(name))
					throw new IOException("Local message server already open: " + name);
				Server server = new Server(name);
				servers.put(name, server);
				return server;
			}
			Server server = (Server) servers.get(name);
			if (server == null)
				throw new ConnectionNotFoundException("No local message server: " + name);
			return server.connect();
		}
	}

	/** A named server: clients queue up until acceptAndOpen takes them. */
	static final class Server implements LocalMessageProtocolServerConnection {
		private final String name;
		private final Vector pending = new Vector();
		private boolean closed;

		Server(String name) {
			this.name = name;
		}

		synchronized End connect() throws IOException {
			if (closed)
				throw new ConnectionNotFoundException("No local message server: " + name);
			End client = new End();
			End server = new End();
			client.peer = server;
			server.peer = client;
			pending.addElement(server);
			notifyAll();
			return client;
		}

		public synchronized LocalMessageProtocolConnection acceptAndOpen() throws IOException {
			while (!closed && pending.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException("Interrupted");
				}
			}
			if (closed)
				throw new IOException("Local message server closed: " + name);
			End end = (End) pending.elementAt(0);
			pending.removeElementAt(0);
			return end;
		}

		public void close() {
			synchronized (servers) {
				if (servers.get(name) == this)
					servers.remove(name);
			}
			synchronized (this) {
				closed = true;
				for (int i = 0; i < pending.size(); i++)
					((End) pending.elementAt(i)).close();
				pending.removeAllElements();
				notifyAll();
			}
		}
	}

	/** One end of a connection; what the peer sends lands in inbox. */
	static final class End implements LocalMessageProtocolConnection {
		End peer;
		private final Vector inbox = new Vector();
		/** Volatile, so that each end can look at the other's without taking its lock. */
		private volatile boolean closed;

		public LocalMessageProtocolMessage newMessage(byte[] data) {
			return new Message(data);
		}

		public void send(byte[] data, int offset, int length) throws IOException {
			byte[] copy = new byte[length];
			System.arraycopy(data, offset, copy, 0, length);
			synchronized (this) {
				if (closed)
					throw new IOException("Connection closed");
			}
			if (!peer.deliver(copy))
				throw new IOException("Connection closed by peer");
		}

		private synchronized boolean deliver(byte[] message) {
			if (closed)
				return false;
			inbox.addElement(message);
			notifyAll();
			return true;
		}

		public void receive(LocalMessageProtocolMessage message) throws IOException {
			byte[] data;
			synchronized (this) {
				while (inbox.isEmpty() && !closed && !peer.closed) {
					try {
						wait();
					} catch (InterruptedException e) {
						throw new IOException("Interrupted");
					}
				}
				if (closed || inbox.isEmpty())
					throw new IOException("Connection closed");
				data = (byte[]) inbox.elementAt(0);
				inbox.removeElementAt(0);
			}
			((Message) message).fill(data);
		}

		public void close() {
			synchronized (this) {
				closed = true;
				notifyAll();
			}
			synchronized (peer) {
				peer.notifyAll();
			}
		}
	}

	static final class Message implements LocalMessageProtocolMessage {
		private byte[] data;
		private int length;

		Message(byte[] data) {
			this.data = data;
			this.length = data == null ? 0 : data.length;
		}

		void fill(byte[] message) {
			if (data == null || data.length < message.length)
				data = new byte[message.length];
			System.arraycopy(message, 0, data, 0, message.length);
			length = message.length;
		}

		public byte[] getData() {
			return data;
		}

		public int getLength() {
			return length;
		}
	}
}

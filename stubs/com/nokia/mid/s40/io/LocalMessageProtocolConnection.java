/*
 * Stand-in for the phone's com.nokia.mid.s40.io.LocalMessageProtocolConnection: one end of a
 * local-message connection between two MIDlets (or a MIDlet and a native service). Messages are
 * byte arrays, one send is one receive. Opened with Connector.open("localmsg://NAME") or handed
 * out by LocalMessageProtocolServerConnection.acceptAndOpen; the in-JVM bus behind it is
 * org.microemu.cldc.localmsg.Connection.
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection {

	/** A message holder for receive, holding data (may be null). */
	LocalMessageProtocolMessage newMessage(byte[] data);

	/** Sends length bytes of data from offset as one message. */
	void send(byte[] data, int offset, int length) throws IOException;

	/**
	 * Blocks until one message arrives and puts it into message. Throws IOException once either
	 * end is closed.
	 */
	void receive(LocalMessageProtocolMessage message) throws IOException;
}

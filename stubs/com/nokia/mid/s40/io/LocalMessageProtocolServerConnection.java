/*
 * Stand-in for the phone's com.nokia.mid.s40.io.LocalMessageProtocolServerConnection: a named
 * local-message service, opened with Connector.open("localmsg://:NAME"), that accepts clients.
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolServerConnection extends Connection {

	/** Blocks until a client connects; throws IOException once this server is closed. */
	LocalMessageProtocolConnection acceptAndOpen() throws IOException;
}

/*
 * Stand-in for the phone's com.nokia.mid.s40.io.LocalMessageProtocolMessage: a reusable holder for
 * one received local message.
 */
package com.nokia.mid.s40.io;

public interface LocalMessageProtocolMessage {

	/** The buffer holding the message from index 0; it may be longer than the message. */
	byte[] getData();

	/** The length of the message in getData(). */
	int getLength();
}

/*
 * IOException subtype that can carry an optional message.
 */
package unnamed;

import java.io.IOException;

public final class StreamException extends IOException
{
	public StreamException() { super(); }
	public StreamException(String message) { super(message); }
}

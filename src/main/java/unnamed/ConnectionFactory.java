package unnamed;

import java.io.IOException;
import java.io.Writer;

import javax.microedition.io.Connector;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

/**
 * Opens and closes local-message connections to the phone's services, and escapes text for XML.
 */
public final class ConnectionFactory
{
	/**
	 * The characters escaped, and their entities in the same order.
	 */
	private static final String SPECIAL = "&<>\"'";
	private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

	private ConnectionFactory()
	{
	}

	/**
	 * The url names the service in full, e.g. "localmsg://nokia.phone-status".
	 */
	public static LocalMessageProtocolConnection openConnection(String url) throws IOException
	{
		return (LocalMessageProtocolConnection)Connector.open(url);
	}

	/**
	 * Closes without reporting a failure.
	 */
	public static void closeConnection(LocalMessageProtocolConnection connection)
	{
		FileUtil.closeQuietly(connection);
	}

	/**
	 * Replaces &amp;, &lt;, &gt;, &quot; and &apos; by their entities. Null gives null.
	 */
	public static String escapeXml(String text)
	{
		if(text == null)
			return null;
		StringBuffer buffer = null;
		for(int i = 0; i < text.length(); i++)
		{
			int special = SPECIAL.indexOf(text.charAt(i));
			// The copy starts at the first special character; text without one is returned as is.
			if(special != -1 && buffer == null)
				buffer = new StringBuffer(text.length() + 16).append(text.substring(0, i));
			if(special != -1)
				buffer.append(ENTITIES[special]);
			else if(buffer != null)
				buffer.append(text.charAt(i));
		}
		return buffer == null ? text : buffer.toString();
	}

	/**
	 * Writes the text escaped as escapeXml does. Null writes nothing.
	 */
	public static void writeEscaped(String text, Writer out) throws IOException
	{
		if(text != null)
			out.write(escapeXml(text));
	}
}

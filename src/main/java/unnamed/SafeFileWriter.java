package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Writes a file so that it is replaced whole or not at all: the bytes go to a temporary file
 * beside it (the name plus ".tmp"), and commit puts that file in the target's place. Closing
 * without commit drops the temporary file and leaves the target as it was. The target then holds
 * exactly the bytes written.
 *
 * Also builds the pubsub iqs sent to the server.
 */
public final class SafeFileWriter
{
	private final String path;
	private FileConnection connection;
	private OutputStream output;

	public SafeFileWriter(String path)
	{
		this.path = path;
	}

	public final DataOutputStream openDataOutputStream(int bufferSize) throws IOException
	{
		return new DataOutputStream(openOutputStream(bufferSize));
	}

	/**
	 * Output is passed on to the file in chunks of bufferSize bytes.
	 */
	public final OutputStream openOutputStream(int bufferSize) throws IOException
	{
		connection = FileUtil.openReadWrite(path + ".tmp");
		if(connection.exists())
			connection.truncate(0L);
		else
			connection.create();
		output = new ChunkedOutputStream(connection.openOutputStream(), bufferSize);
		return output;
	}

	public final void commit() throws IOException
	{
		output.flush();
		output.close();
		output = null;
		FileUtil.deleteFile(path);
		connection.rename(path.substring(path.lastIndexOf('/') + 1));
		connection.close();
		connection = null;
	}

	/**
	 * Drops the temporary file of a writer that was not committed. A null writer does nothing.
	 */
	public static void closeQuietly(SafeFileWriter writer)
	{
		if(writer != null && writer.connection != null)
		{
			FileUtil.closeQuietly(writer.output);
			try
			{
				writer.connection.delete();
			}
			catch(Exception e)
			{
			}
			FileUtil.closeQuietly(writer.connection);
			writer.connection = null;
		}
	}

	/**
	 * A pubsub owner iq of the given type (1 get, 2 set) from the user's full jid to the domain.
	 */
	public static PubSubOwnerIq newRecord(String to, String from, int type)
	{
		PubSubOwnerIq iq = new PubSubOwnerIq(type);
		iq.setTo(to);
		iq.setFrom(from);
		return iq;
	}

	/**
	 * A pubsub iq of the given type (1 get, 2 set) from the user's full jid to the domain.
	 */
	public static PubSubIq newSecondaryRecord(String to, String from, int type)
	{
		PubSubIq iq = new PubSubIq(type);
		iq.setTo(to);
		iq.setFrom(from);
		return iq;
	}
}

package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A restart request saved to a file and read back once. load deletes the file whatever the
 * outcome.
 */
public final class RestartRequest implements Streamable
{
	private int[] version;
	private long savedAt;
	private String token;
	private String host;
	private boolean enabled;
	private int count;
	
	/* Creates an empty request. */
	private RestartRequest()
	{
		version = new int[3];
		count = 0;
	}
	
	public static RestartRequest load()
	{
		RestartRequest restartreq;
		restartreq = new RestartRequest();
		
		// Any failure while reading resets the fields, so token and host end up null and load
		// returns null.
		try { FileUtil.readObject(filePath(), restartreq, true); }
		catch (Throwable t)
		{
			restartreq.version[0] = 0;
			restartreq.version[1] = 0;
			restartreq.version[2] = 0;
			restartreq.savedAt = 0L;
			restartreq.token = null;
			restartreq.host = null;
			restartreq.count = 0;
		}
		
		// The file is removed even after a failed read, so a saved request is consumed at most
		// once.
		FileUtil.deleteFile(filePath());
		// Returned only with token and host set and when saved no more than 900000 ms (15 minutes)
		// ago; otherwise null.
		return (restartreq.token != null && restartreq.host != null && ((System.currentTimeMillis() <= (restartreq.savedAt + 900000L)) == true) ? restartreq : null);
	}
	
	public final String getToken() { return token; }
	public final String getHost() { return host; }
	
	public final boolean isEnabled() { return enabled; }
	
	public final int getCount() { return count; }
	
	/**
	 * Reads the request for the restart from the given source.
	 * 
	 * @param input   the source.
	 */
	public final void readFields(DataInput input) throws IOException
	{
		version[0] = input.readInt();
		version[1] = input.readInt();
		version[2] = input.readInt();
		savedAt = input.readLong();
		token = input.readUTF();
		host = input.readUTF();
		enabled = input.readBoolean();
		// Data from versions before 1.4.3 has no count, so it defaults to 0. writeFields always
		// writes count.
		if( MidletInfo.compareVersions(version, new int[] {1, 4, 3}) >= 0 ) count = input.readInt();
		else count = 0;
	}
	
	/**
	 * Writes the request for the restart to the given target.
	 * 
	 * @param output   the output to write the request to.
	 */
	public final void writeFields(DataOutput output) throws IOException
	{
		output.writeInt(version[0]);
		output.writeInt(version[1]);
		output.writeInt(version[2]);
		output.writeLong(savedAt);
		output.writeUTF(token);
		output.writeUTF(host);
		output.writeBoolean(enabled);
		output.writeInt(count);
	}
	
	/**
	 * Constructs the path to the file.
	 * 
	 * @return the path to the file.
	 */
	private static String filePath()
	{
		
		return (FileUtil.basePath + "restart_req.dat");
	}
}

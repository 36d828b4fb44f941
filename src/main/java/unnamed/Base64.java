package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Base64 with the standard alphabet and padding. The static methods encode a whole array; an
 * instance encodes a byte stream onto a writer, three bytes at a time, and pads on flush.
 */
public final class Base64
{
	private final Writer out;
	private final byte[] pending = new byte[3];
	private int pendingCount;

	/**
	 * The buffer size is not needed: only the bytes of an unfinished group are held back.
	 */
	public Base64(Writer out, int bufferSize)
	{
		this.out = out;
	}

	/**
	 * Line breaks, when asked for, come every 76 characters as CR LF.
	 */
	public static String encode(byte[] data, boolean lineBreaks) throws IOException
	{
		return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(data)
				: java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] encode(byte[] data) throws IOException
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Encodes the bytes of the text in the given charset.
	 */
	public static String encode(String text, String charset, boolean lineBreaks) throws IOException
	{
		return encode(text.getBytes(charset), lineBreaks);
	}

	public final void write(byte[] data, int offset, int length) throws IOException
	{
		for(int i = offset; i < offset + length; i++)
		{
			pending[pendingCount++] = data[i];
			if(pendingCount == 3)
				writeGroup();
		}
	}

	/**
	 * Writes the last, padded group. The writer itself is not flushed or closed.
	 */
	public final void flush() throws IOException
	{
		if(pendingCount > 0)
			writeGroup();
	}

	private void writeGroup() throws IOException
	{
		out.write(encode(java.util.Arrays.copyOf(pending, pendingCount), false));
		pendingCount = 0;
	}
}

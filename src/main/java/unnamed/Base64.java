package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Base64 with the standard alphabet and padding. The static methods encode a whole array; an
 * instance encodes a byte stream onto a writer, three bytes at a time, and pads on flush.
 */
public final class Base64
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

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
		int bits = (pending[0] & 0xff) << 16;
		if(pendingCount > 1)
			bits |= (pending[1] & 0xff) << 8;
		if(pendingCount > 2)
			bits |= pending[2] & 0xff;
		// One byte gives two characters and "==", two bytes give three and "=".
		for(int i = 0; i < 4; i++)
			out.write(i <= pendingCount ? ALPHABET[(bits >> (18 - 6 * i)) & 63] : '=');
		pendingCount = 0;
	}
}

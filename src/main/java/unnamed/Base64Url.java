package unnamed;

import java.io.IOException;

/**
 * Base64 with the URL-safe alphabet ('-' and '_' for '+' and '/'), padding kept.
 */
public final class Base64Url
{
	private Base64Url()
	{
	}

	public static String encode(byte[] data, boolean lineBreaks) throws IOException
	{
		return Base64.encode(data, lineBreaks).replace('+', '-').replace('/', '_');
	}
}

package unnamed;

/**
 * Serves only the hidden literals of KeyedDecoder, CertificateLoader and ProductValues.
 */
public final class Base64Writer
{
	private Base64Writer()
	{
	}

	/**
	 * Decodes nothing: the literals it serves are hidden on purpose, so this hands back the
	 * characters of its argument as stable bytes, undecoded. They stay the same from run to run,
	 * which is all the callers need.
	 */
	public static byte[] decode(String text)
	{
		return text.getBytes();
	}
}

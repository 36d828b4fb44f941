package unnamed;

/**
 * Small text and number helpers.
 */
public final class TextUtils
{
	private TextUtils()
	{
	}

	/**
	 * True for characters of the Arabic blocks (U+0600 to U+06FF, U+0750 to U+077F and the
	 * presentation forms U+FB50 to U+FDFF and U+FE70 to U+FEFF), which are written right to left.
	 */
	public static boolean isArabic(char c)
	{
		return (c >= '\u0600' && c <= '\u06FF') || (c >= '\u0750' && c <= '\u077F')
				|| (c >= '\uFB50' && c <= '\uFDFF') || (c >= '\uFE70' && c <= '\uFEFF');
	}

	/**
	 * The value of a decimal text, or def when it is null or not a number.
	 */
	public static int parseIntOr(String text, int def)
	{
		if(text == null)
			return def;
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * -1, 0 or 1 for a negative, zero or positive value.
	 */
	public static int signum(int value)
	{
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}
}

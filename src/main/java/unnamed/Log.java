package unnamed;

/**
 * Static error log for code that holds no Category of its own.
 */
public final class Log
{
	private static final Category ROOT = new Category("");

	private Log()
	{
	}

	public static void error(String message, Throwable cause)
	{
		ROOT.log(message, cause);
	}
}

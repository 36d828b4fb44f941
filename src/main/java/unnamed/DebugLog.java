package unnamed;

/**
 * Debug log of OmbPushManager. Its instance is never set in this build, so nothing reaches it.
 */
public final class DebugLog
{
	private final Category category = new Category("debug");

	private DebugLog()
	{
	}

	public final void log(String message, Throwable cause)
	{
		category.log(message, cause);
	}
}

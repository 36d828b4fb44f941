package unnamed;

/**
 * Logs changes of the device-info feature string that is announced to the server.
 */
public final class FeatureLog
{
	private static final ConsoleAppender OUT = new ConsoleAppender();

	static
	{
		OUT.activate();
	}

	private FeatureLog()
	{
	}

	/**
	 * Logs only when the text has changed.
	 */
	public static void logChange(String previous, String current)
	{
		if(!RecordReader.objectsEqual(previous, current))
			OUT.append("features", null, System.currentTimeMillis(), Level.DEBUG, previous + " -> " + current, null);
	}
}

package unnamed;

/**
 * Formats the level of a logging event.
 */
public final class LevelFormatter implements Formatter
{
	/**
	 * Returns the level of a logging event as a string.
	 * 
	 * @param loggerName     the logger name.
	 * @param loggerClass    the name of the class that contains the logger.
	 * @param timeStamp      the time stamp of the event.
	 * @param level          the logging level of the event.
	 * @param message        the message of the logging event.
	 * @param cause          the throwable to log (may be <code>null</code>).
	 * 
	 * @return the level as a string, or an empty string if there is none.
	 */
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause)
	{
		String result;
		
		result = "";
		// A null level gives an empty string; otherwise the label, such as "DEBUG".
		if(level != null) result = level.toString();
		
		return result;
	}
}

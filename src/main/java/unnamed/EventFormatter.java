package unnamed;

/**
 * Renders one logging event as a single string. LogAppender uses PatternLayout by default.
 */
public interface EventFormatter
{
	/**
	 * Returns the result of the evaluation of the logging event as a String.
	 * 
	 * @param loggerName      the logger name.
	 * @param loggerClass     the name of the class that contains the logger.
	 * @param timeStamp       the time stamp of the event.
	 * @param level           the logging level of the event.
	 * @param message         the message of the logging event.
	 * @param cause           the throwable to log (may be <code>null</code>).
	 * 
	 * @return the result of the evaluation of the logging event as a <code>String</code>.
	 */
	public String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause);
}

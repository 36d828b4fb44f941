package unnamed;

/**
 * Renders one part of a logging event as a string; each implementation picks a single field.
 */
public interface Formatter
{
	/**
	 * Returns the result of the evaluation of a logging event as a String.
	 * 
	 * @param loggerName     the logger name.
	 * @param loggerClass    the name of the class that contains the logger.
	 * @param timeStamp      the time stamp of the event.
	 * @param level          the logging level of the event.
	 * @param message        the message of the logging event.
	 * @param cause          the throwable to log (may be <code>null</code>).
	 * 
	 * @return the result of the evaluation of a logging event as a <code>String</code>.
	 */
	public String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause);
}

/*
 * Formats an event as its logger name, unchanged, so a null name stays null.
 */
package unnamed;

public final class NameFormatter implements Formatter
{
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause) { return loggerName; }
}

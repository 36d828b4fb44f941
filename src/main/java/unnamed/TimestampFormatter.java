/*
 * Formats an event as the decimal text of its timeStamp argument, so 1500 gives "1500".
 */
package unnamed;

public final class TimestampFormatter implements Formatter
{
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause) { return String.valueOf(timeStamp); }
}

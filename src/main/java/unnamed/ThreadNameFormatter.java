/*
 * Formats an event as the name of the thread calling format, ignoring every argument.
 */
package unnamed;

public final class ThreadNameFormatter implements Formatter
{
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause) { return Thread.currentThread().getName(); }
}

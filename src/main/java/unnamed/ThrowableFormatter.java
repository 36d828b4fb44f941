/*
 * Formats an event as its cause's toString result, or as an empty string when the cause is null.
 */
package unnamed;

public final class ThrowableFormatter implements Formatter
{
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause)
	{
		String result;
		
		result = "";
		if(cause != null) result = cause.toString();
		
		return result;
	}
}

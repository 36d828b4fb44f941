/*
 * Formats every event as the public text field, empty until assigned, ignoring all event
 * arguments.
 */
package unnamed;

public final class ConstantFormatter implements Formatter
{
	public String text;
	
	public ConstantFormatter() { text = ""; }
	
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause) { return text; }
}

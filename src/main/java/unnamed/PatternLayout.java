/*
 * Builds one log line in a reused StringBuffer that is emptied at the start of each call, skipping
 * null fields. Example: name app, stamp 1000, level ERROR and message x give "app 1000:[ERROR]-x";
 * a cause is appended after another "-".
 */
package unnamed;

public final class PatternLayout implements EventFormatter
{
	private StringBuffer buffer;
	private String nullText;
	
	public PatternLayout()
	{
		buffer = new StringBuffer(256);
		nullText = "-";
	}
	
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause)
	{
		if(buffer.length() > 0) buffer.delete(0, buffer.length());
		if(loggerName != null)
		{
			buffer.append(loggerName);
			buffer.append(' ');
		}
		
		buffer.append(timeStamp);
		buffer.append(':');
		
		if(level != null)
		{
			buffer.append('[');
			buffer.append(level);
			buffer.append(']');
		}
		if(message != null)
		{
			buffer.append(nullText);
			buffer.append(message);
		}
		if(cause != null)
		{
			buffer.append(nullText);
			buffer.append(cause);
		}
		
		return buffer.toString();
	}
}

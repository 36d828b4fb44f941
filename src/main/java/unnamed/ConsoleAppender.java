/*
 * Prints each formatted event as one line to standard output, and its cause's stack trace to
 * standard error, only after activate has run and while a formatter is set.
 */
package unnamed;

import java.io.PrintStream;

public final class ConsoleAppender extends LogAppender
{
	private PrintStream out = System.out;
	
	public final void append(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause)
	{
		// When the appender is inactive but has a formatter, nothing is printed at all.
		if(active == true && formatter != null)
		{
			out.println(formatter.format(loggerName, loggerClass, timeStamp, level, message, cause));
			if(cause != null) cause.printStackTrace();
		}
		else if(formatter == null) System.err.println("Please set a formatter.");
	}
	
	/**
	 * Activates this console appender.
	 */
	public final void activate() { active = true; }
}

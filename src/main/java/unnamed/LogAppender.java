package unnamed;

/**
 * Base for log targets. Starts with a PatternLayout formatter and stays inactive until active is
 * set.
 */
public abstract class LogAppender
{
	public boolean active;
	public EventFormatter formatter;
	
	public LogAppender() { formatter = new PatternLayout(); }
	
	/**
	 * Actually appends a new logging event to whatever target the subclass wants.
	 * 
	 * @param loggerName   the logger name.
	 * @param loggerClass  the name of the class that contains the logger.
	 * @param timeStamp    the time stamp of the event.
	 * @param level        the logging level of the event.
	 * @param message      the message of the logging event.
	 * @param cause        the throwable to log (may be <code>null</code>).
	 */
	public abstract void append(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause);
	
	public abstract void activate();
	
	public void setFormatter(EventFormatter formatter)
	{
		// Null is rejected here so append implementations can count on having a formatter.
		if( formatter == null ) throw new IllegalArgumentException("The formatter must not be null.");
		else this.formatter = formatter;
	}
}

package unnamed;

public final class ClassNameFormatter implements Formatter // format the fully-qualified class name of the code that generated the event; control the returned information with a precision specifier.
{
	public int precision;
	
	public ClassNameFormatter() { precision = 1; }
	
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause)
	{
		String formatted;
		
		formatted = "";
		
		if(loggerClass != null)
		{
			// -1 keeps the whole name. Otherwise the last precision segments are kept, e.g.
			// precision 2 turns "a.b.C" into "b.C".
			if(precision == -1)
			{
				formatted = loggerClass;
			}
			else
			{
				int lengthToSkip;
				int previousDot;
				int periodCount;
				
				String tmpName;
				
				tmpName     = loggerClass;
				
				lengthToSkip = precision;
				
				formatted = tmpName;
				
				previousDot = tmpName.lastIndexOf('.');
				periodCount = 0;
				if(previousDot != -1) periodCount++;
				
				while((periodCount < lengthToSkip) && (previousDot >= 0))
				{
					if((previousDot = tmpName.lastIndexOf('.', previousDot - 1)) != -1) // search before the dot already found
					{
						periodCount++;
					}
				}
				// If the name has no more dots than precision, the search runs off the start and
				// the full name is kept.
				if(previousDot >= 0 && periodCount <= lengthToSkip) // we are dealing with a substring
				{
					formatted = tmpName.substring(previousDot + 1);
				}
			}
		}
		
		return formatted;
	}
	
	/**
	 * An unparsable option leaves the previous precision in place.
	 */
	public final void setPrecision(String precisionOption)
	{
		try
		{
			precision = Integer.parseInt(precisionOption);
			System.out.println("Precision specifier for %c is "+precision);
		}
		catch(NumberFormatException exception)
		{
			System.err.println("Failed to parse the specifier for the %c pattern "+exception);
		}
	}
}

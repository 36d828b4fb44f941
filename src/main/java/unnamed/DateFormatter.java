/*
 * Turns the clock time read at call time into text in one of three GMT styles. The styles are time
 * only as HH:mm:ss,SSS, day followed by a three-letter month and the year, or year-month-day; both
 * date styles append the time part. One static Calendar is shared by every instance, so format
 * holds its lock for the whole switch.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter implements Formatter
{
	private static String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	private static Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	
	private static final int ISO8601 = 3;
	private static final int DATE = 2;
	private static final int ABSOLUTE = 1;
	
	/**
	 * Set only through setStyle; starts as the time-only style.
	 */
	private int style = ABSOLUTE;
	
	public final String format(String loggerName, String  loggerClass, long timeStamp, Level level, Object  message, Throwable cause)
	{
		long timestamp;
		StringBuffer buffer;
		String result;
		int day;
		int month;
		
		timestamp = System.currentTimeMillis();
		
		synchronized(gmtCalendar)
		{
		switch(style)
		{
		case ISO8601:
		{
			gmtCalendar.setTime(new Date(timestamp));
			buffer = new StringBuffer();
			buffer.append(gmtCalendar.get(Calendar.YEAR));
			buffer.append('-');
			// Calendar.MONTH counts from zero, so 1 is added here, while the DATE style uses it
			// directly as an index into MONTHS.
			month = gmtCalendar.get(Calendar.MONTH) + 1;
			if(month < 10) buffer.append('0');
			buffer.append(month);
			buffer.append('-');
			day = gmtCalendar.get(Calendar.DAY_OF_MONTH);
			if(day < 10) buffer.append('0');
			buffer.append(day);
			buffer.append(' ');
			// formatTime sets the shared calendar again, so it must run while this lock is still
			// held.
			buffer.append(formatTime(timestamp));
			result = buffer.toString();
			break;
		}
		case DATE:
		{
			gmtCalendar.setTime(new Date(timestamp));
			buffer = new StringBuffer();
			day = gmtCalendar.get(Calendar.DAY_OF_MONTH);
			if(day < 10) buffer.append('0');
			buffer.append(day);
			buffer.append(' ');
			month = gmtCalendar.get(Calendar.MONTH);
			// A day of 3 in month index 0 gives "03 JAN " followed by the year and the time.
			buffer.append(MONTHS[month]);
			buffer.append(' ');
			buffer.append(gmtCalendar.get(Calendar.YEAR));
			buffer.append(' ');
			buffer.append(formatTime(timestamp));
			result = buffer.toString();
			break;
		}
		case ABSOLUTE:
		{
			result = formatTime(timestamp);
			break;
		}
		default:
			System.err.println("Unrecognized format, using default format.");
			result = formatTime(System.currentTimeMillis());
			break;
		}
		}
		
		return result;
	}
	
	/**
	 * Strings other than the three names leave the style unchanged; a null argument throws
	 * NullPointerException.
	 */
	public final void setStyle(String styleOption)
	{
		if(styleOption.equals("ABSOLUTE")) style = ABSOLUTE;
		else if (styleOption.equals("DATE")) style = DATE;
		else if (styleOption.equals("ISO8601")) style = ISO8601;
	}
	
	/**
	 * The caller must hold the gmtCalendar lock. Each field is zero-padded to a fixed width: hour
	 * 9, minute 5, second 7 and millisecond 42 give 09:05:07,042.
	 */
	private static String formatTime(long timestamp)
	{
		gmtCalendar.setTime(new Date(timestamp));
		
		long hour        = gmtCalendar.get(Calendar.HOUR_OF_DAY);
		long minute      = gmtCalendar.get(Calendar.MINUTE);
		long second      = gmtCalendar.get(Calendar.SECOND);
		long millisecond = gmtCalendar.get(Calendar.MILLISECOND);
		
		StringBuffer buffer = new StringBuffer();
		
		if(hour < 10) buffer.append('0');
		buffer.append(hour);
		
		buffer.append(':');
		
		if(minute < 10) buffer.append('0');
		buffer.append(minute);
		
		buffer.append(':');
		
		if(second < 10) buffer.append('0');
		buffer.append(second);
		
		buffer.append(',');
		
		// The two checks pad milliseconds to three digits, so 7 becomes 007 and 42 becomes 042.
		if(millisecond < 100) buffer.append('0');
		if(millisecond < 10) buffer.append('0');
		buffer.append(millisecond);
		
		return buffer.toString();
	}
}

/*
 * Defines six named levels with fixed values, from FATAL at 16 down to TRACE at 0, built once in
 * the static initializer. Only ERROR and DEBUG are kept in fields. equals and hashCode use the
 * value alone.
 */
package unnamed;

public final class Level
{
	public static final Level ERROR;
	public static final Level DEBUG;
	
	static
	{
		new Level(16, "FATAL");
		ERROR = new Level( 8, "ERROR");
		new Level( 4,  "WARN");
		new Level( 2,  "INFO");
		DEBUG = new Level( 1, "DEBUG");
		new Level( 0, "TRACE");
	}
	
	int value;
	private String label = "";
	
	private Level(int value, String label)
	{
		super();
		
		this.value = value;
		this.label = label;
	}
	
	public final String toString() { return label; }
	
	public final boolean equals(Object o)
	{
		Level other;
		boolean result;
		
		result = false;
		if(o instanceof Level)
		{
			other = (Level) o;
			if(value == other.value) result = true;
		}
		
		return result;
	}
	
	public final int hashCode()
	{
		int hash;
		hash = 0xD9 + value;
		return hash;
	}
}

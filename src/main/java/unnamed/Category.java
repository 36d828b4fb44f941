package unnamed;

/**
 * A named logger. What it logs goes to the console through a ConsoleAppender and its
 * PatternLayout.
 */
public final class Category
{
	private final String name;
	private Level level;

	public Category(String name)
	{
		this.name = name;
	}

	public final void setLevel(Level level)
	{
		this.level = level;
	}

	public final Level getLevel()
	{
		return level;
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * Everything the code logs this way is a failure, so it goes out at ERROR.
	 */
	public final void log(String message, Throwable cause)
	{
		ConsoleAppender appender = new ConsoleAppender();
		appender.activate();
		appender.append(name, null, System.currentTimeMillis(), Level.ERROR, message, cause);
	}
}

/*
 * Wraps a Category and reports that category's level, or null when no category was given.
 */
package unnamed;

import java.util.Hashtable;

final class LevelHolder
{
	private Category category;
	
	public LevelHolder(String levelName, Category newCategory)
	{
		super();
		new Hashtable(17);
		category = newCategory;
	}
	
	public final Level getLevel()
	{
		Level level;
		level = null;
		if( category != null )
		{
			level = category.getLevel();
		}
		return level;
	}
}

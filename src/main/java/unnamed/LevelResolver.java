/*
 * Looks up category names in a table of LevelHolders through one eagerly created instance. Its
 * constructor registers only the root name "", whose Category is set to DEBUG.
 */
package unnamed;

import java.util.Hashtable;

final class LevelResolver
{
	private static LevelResolver instance = new LevelResolver();
	private Hashtable levels;
	
	private LevelResolver()
	{
		Category rootCategory;
		
		levels = new Hashtable(43);
		
		rootCategory = new Category("");
		rootCategory.setLevel(Level.DEBUG);
		levels.put("", new LevelHolder("", rootCategory));
	}
	
	public static LevelResolver getInstance() { return instance; }
	
	public final Level resolveLevel(Category category)
	{
		Level  resolved;
		
		LevelHolder levelHolder;
		
		resolved = null;
		
		levelHolder = (LevelHolder) levels.get(category.getName());
		
		// The body clears levelHolder, so at most one holder is consulted. A name not in the table
		// gives null, and a null category throws NullPointerException.
		while (resolved == null && levelHolder != null)
		{
			resolved = levelHolder.getLevel();
			levelHolder = null;
		}
		
		return resolved;
	}
}

package unnamed;

import java.util.Hashtable;

/**
 * Scaled nine-patch images keyed by ScaledImageKey; the values hold their images weakly.
 */
final class ScaledImageCache
{
	Hashtable entries;
	
	public ScaledImageCache()
	{
		this.entries = new Hashtable();
	}
	
}

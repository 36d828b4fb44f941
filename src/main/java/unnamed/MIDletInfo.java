package unnamed;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

/**
 * Describes one MIDlet of an installed suite, as its application descriptor names it.
 */
public final class MIDletInfo
{
	private final String displayName;

	private MIDletInfo( String displayName )
	{
		this.displayName = displayName;
	}

	/**
	 * Returns null when the suite is not installed or has no "MIDlet-&lt;midletNo&gt;" attribute.
	 */
	public static MIDletInfo load( String name, String vendor, int midletNo )
	{
		try
		{
			MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite( vendor, name );
			String value;

			if( suite == null || ( value = suite.getJADProperty( "MIDlet-" + midletNo ) ) == null )
			{
				return null;
			}

			// The attribute reads "name, icon, class"; the name is the first field.
			int comma = value.indexOf( ',' );

			return new MIDletInfo( ( comma == -1 ? value : value.substring( 0, comma ) ).trim() );
		}
		catch( Exception exception )
		{
			return null;
		}
	}

	public final String getDisplayName()
	{
		return this.displayName;
	}
}

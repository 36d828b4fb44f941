/*
 * Holds a cached image weakly so the garbage collector may reclaim it, and parses a decoded
 * protocol message into a two-element result. The parser walks nested elements and accepts only a
 * Common message that carries Error or ProtocolVersion.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Image;

public class CacheValue
{
	WeakReference imageRef;
	
	public CacheValue(final Image image)
	{
		this.imageRef = new WeakReference(image);
	}
	
	public CacheValue()
	{
	}
	
	/**
	 * Returns {"Error", text} or {"ProtocolVersion", version}. Any other layout, or an IOException
	 * even from the closing getEnd calls, throws IllegalArgumentException.
	 */
	public static String[] parseCommonMessage(final byte[] data, final int length, final int messageLength)
	{
		String[] value = null;
		try
		{
			DataDecoder sync = null;
			(sync = new DataDecoder("Conv-BEB", data, 0, messageLength)).getStart(14);
			String nextElement;
			if (sync.getString(13).equalsIgnoreCase("Common"))
			{
				sync.getStart(14);
				if ((nextElement = sync.getString(13)).equalsIgnoreCase("Error"))
				{
					value = new String[] { "Error", sync.getString(10) };
				}
				else if (nextElement.equalsIgnoreCase("ProtocolVersion") && sync.getType() == 10 && (sync.getName().equals("version") || sync.getName().equals("versions")))
				{
					value = new String[] { "ProtocolVersion", sync.getString(10) };
				}
			}
			sync.getEnd(14);
			sync.getEnd(14);
		}
		catch (IOException ex)
		{
			value = null;
		}
		if (value == null)
		{
			throw new IllegalArgumentException("Invalid common message");
		}
		return value;
	}
	
}

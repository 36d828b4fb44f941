/*
 * Identifies a rendered nine-patch by target width, height and source image, holding the image
 * weakly; equals compares the image by identity.
 */
package unnamed;

import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Image;

class ScaledImageKey
{
	private int width;
	
	private int height;
	
	private WeakReference imageRef;
	
	private int hash;
	
	public ScaledImageKey(final NinePatchBox ninePatchBox)
	{
		this(ninePatchBox.bounds.width, ninePatchBox.bounds.height, NinePatchBox.getImage(ninePatchBox));
	}
	
	private ScaledImageKey(final int width, final int height, final Image image)
	{
		this.width = width;
		this.height = height;
		this.imageRef = new WeakReference(image);
		// The image must be non-null; paint builds keys only when one is set. Width and height are
		// OR-ed into its hash, height shifted 16 bits, and equal keys hold the same image and
		// size, so their hashes match.
		this.hash = image.hashCode() | width | height << 16;
	}
	
	public int hashCode()
	{
		return this.hash;
	}
	
	public boolean equals(final Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		// Requires an exact class match; the class is resolved once and cached in NinePatchBox.
		if (other.getClass() != ((NinePatchBox.cacheKeyClass == null) ? (NinePatchBox.cacheKeyClass = NinePatchBox.classForName("unnamed.ScaledImageKey")) : NinePatchBox.cacheKeyClass))
		{
			return false;
		}
		final ScaledImageKey key = (ScaledImageKey) other;
		return key.width == this.width && key.height == this.height && key.imageRef.get() == this.imageRef.get();
	}
	
}

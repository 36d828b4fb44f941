package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item that may be pinned over the others, cache its look as an image and lay itself out again.
 */
public interface AnimatedItem {

	boolean isPinned();

	boolean isOverlay();

	void clearImage();

	/**
	 * @return true if a cached image was drawn in place of the item.
	 */
	boolean drawBackgroundImage(Graphics g);

	void updateLayout();

}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An element of a screen or list: a box with a position, a size and a parent, that paints itself
 * at its own origin.
 */
public interface ListItem {

	int getWidth();

	int getHeight();

	int getX();

	int getY();

	int getOffsetX();

	int getOffsetY();

	/**
	 * Only visible items are painted and hit.
	 */
	boolean isVisible();

	void setVisible(boolean visible);

	/**
	 * Moves the item to (x, y).
	 */
	void setSize(int x, int y);

	void resize(int width, int height);

	void paint(Graphics g);

	ListItem getParent();

	void setParent(ListItem parent);

}

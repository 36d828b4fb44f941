/*
 * Holds an area's position and size as four public mutable fields.
 */
package unnamed;

/**
 * Position and size of an area.
 */
public final class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * All four fields start at zero.
	 */
	public Rectangle() {
	}

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Leaves x and y unchanged.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

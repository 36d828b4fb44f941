/*
 * Provides a rectangular list item with a position and size held in bounds, a visibility flag, an
 * opacity percentage and an optional background fill color. paint draws only that background, and
 * only while the item is visible. paintBackground fills from (0, 0), so the caller must first
 * translate the origin to the item's corner, as ItemContainer does. A cached background image can
 * be drawn by drawBackgroundImage in place of painting. onEvent, clearImage, or a resize to other
 * dimensions drops that image.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item2 implements Callback, AnimatedItem, ListItem {
    public Rectangle bounds;
    public boolean visible;
    /**
     * Opacity as a percentage. 100 takes the opaque fast path in paintBackground, and 0 or less
     * skips the fill.
     */
    int alpha;
    public ListItem parent;
    private boolean hasBackground;
    private int backgroundColor;
    private boolean initialized;
    /**
     * Cached image drawn at the item origin in place of painting. It is cleared by onEvent and
     * clearImage, and by resize when its size no longer matches the bounds.
     */
    private Image backgroundImage;
    private boolean layoutDirty;

    public Item2() {
        this(0, 0);
    }

    public Item2(int w, int h) {
        // The position starts at (0, 0); the placeholder 1x1 size is overwritten by setSize just
        // below.
        this.bounds = new Rectangle(0, 0, 1, 1);
        this.visible = false;
        this.alpha = 100;
        this.parent = null;
        this.hasBackground = false;
        this.backgroundColor = 0;
        this.initialized = false;
        this.bounds.setSize(w, h);
    }

    public final boolean isPinned() {
        return false;
    }

    public final boolean isOverlay() {
        return false;
    }

    /**
     * Draws the cached background image, if there is one.
     * @return true if the image was drawn.
     */
    public final boolean drawBackgroundImage(Graphics g) {
        if (this.backgroundImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so the image's top-left corner
            // sits at the item origin.
            g.drawImage(this.backgroundImage, 0, 0, 20);
            return true;
        }
        return false;
    }

    public void onEvent() {
        this.backgroundImage = null;
    }

    public final void clearImage() {
        this.backgroundImage = null;
    }

    public void updateLayout() {
        // Nothing to lay out by default.
    }

    public void setBackgroundColor(int n) {
        this.backgroundColor = n;
        // Setting any color, even a fully transparent one, turns the fill on.
        this.hasBackground = true;
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    public final int getOffsetY() {
        return 0;
    }

    public final int getOffsetX() {
        return 0;
    }

    public final int getX() {
        return this.bounds.x;
    }

    public final int getY() {
        return this.bounds.y;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean bl) {
        this.visible = bl;
    }

    /**
     * Moves the item to (n, n2) and updates its layout.
     */
    public final void setSize(int n, int n2) {
        // Despite its name, this only changes x and y; width and height are changed through
        // resize. updateLayout runs after the move so a container can lay out its children again.
        Rectangle rectangle = this.bounds;
        rectangle.x = n;
        rectangle.y = n2;
        this.updateLayout();
    }

    /**
     * Changes the size; the cached image is dropped if it no longer matches.
     */
    public void resize(int n, int n2) {
        this.bounds.setSize(n, n2);
        if (this.backgroundImage != null) {
            // Only an exact match keeps the image. For example, a 100x20 image survives
            // resize(100, 20) but is dropped by resize(100, 30).
            if (this.backgroundImage.getWidth() != n || this.backgroundImage.getHeight() != n2) {
                this.backgroundImage = null;
            }
        }
    }

    public void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        this.paintBackground(graphics);
    }

    public final ListItem getParent() {
        return this.parent;
    }

    public final void setParent(ListItem listItem) {
        this.parent = listItem;
    }

    public final void paintBackground(Graphics g) {
        if(hasBackground && alpha > 0 && bounds.width > 0 && bounds.height > 0)
        {
            // With full item opacity and an alpha byte of 255, the plain MIDP setColor is enough.
            // Any translucency needs the Nokia DirectGraphics ARGB color. For example, 0x80FF0000
            // at alpha 100 is set as is, and at alpha 50 it first passes through scaleColorAlpha.
            if(alpha == 100 && backgroundColor>>> 24 == 255)
            {
                g.setColor(backgroundColor);
            } else
            {
                DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
                if(alpha == 100)
                {
                    directgraphics.setARGBColor(backgroundColor);
                } else
                {
                    directgraphics.setARGBColor(GraphicsUtils.scaleColorAlpha(backgroundColor, alpha));
                }
            }
            // Fills in local coordinates, covering exactly the item's width and height.
            g.fillRect(0, 0, bounds.width, bounds.height);
        }
    }
}

/*
 * A focusable single-line list row that draws its text in its own color, or in the theme's
 * selected color over the shared highlight background when selected. It carries an int id that
 * MainMenu uses to decide which screen a row opens. Changing the selection through setFocused or
 * updateSelection calls notifyOwner on the parent list.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem
	extends Item2
		implements PointerHandler {

	private int id;
	private String text;
	private int color;
	
	public TextItem(final String text, final int id, final int screenWidth, final int color) {
		this.text = text;
		this.id = id;
		this.color = color;

		this.resize(screenWidth, UiMetrics.getInstance().getLineHeight());
	}
	
	private boolean selected = false;

	public final void paint(final Graphics g) {
		final UiMetrics metrics = UiMetrics.getInstance();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		boolean rtl = MidletInfo.isRtl();
		ListItem background;

		// The shared background is resized to this row, one pixel narrower, before painting
		// because other rows reuse it at their own sizes.
		if (this.selected && (background = metrics.getBackground()) != null) {
			background.resize(this.bounds.width - 1, this.bounds.height);
			background.paint(g);
		}
		int textColor = this.selected ?
			metrics.getSelectedColor() : this.color;
		Font f = metrics.getFont();
		int anchor;
		int x;
		if (rtl) {
			anchor = Graphics.RIGHT;
			x = this.bounds.width - metrics.getTextX();
		} else {
			anchor = Graphics.LEFT;
			x = metrics.getTextX();
		}
		anchor |= Graphics.TOP;
		if (this.text != null) {
			dg.setARGBColor(textColor);
			g.setColor(textColor);
			g.setFont(f);
			// Text top sits half a font height below the theme text Y, e.g. 10 + 20 / 2 = 20.
			g.drawString(text, x, metrics.getTextY() + f.getHeight() / 2, anchor);
		}
	}

	public final boolean handlePointer(int event, int x0, int y0) {
		return false;
	}

	public final void setFocused(boolean focus) {
		this.updateSelection(focus);
	}

	/**
	 * The parent must be an ItemList or the cast throws ClassCastException.
	 */
	public final void updateSelection(boolean selected) {
		this.selected = selected;
		if (this.parent != null) {
			((ItemList)this.parent).notifyOwner();
		}
	}
	public final boolean isFocusable() {
		return true;
	}
	public final int getId() {
		return this.id;
	}
}

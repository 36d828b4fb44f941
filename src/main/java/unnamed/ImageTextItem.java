/*
 * A list row that shows a push registration's icon, its name and a one-line subtitle summarizing
 * its registration count. The constructor sizes the row to the screen width and the theme line
 * height, and computes the width left for text. It then loads the icon and truncates the name to
 * that width. updateText builds the subtitle and can be called again with fresh data. paint draws
 * the highlight when selected, then the icon clipped into a slot at the end opposite the text,
 * then label and subtitle anchored for left-to-right or right-to-left. Selection changes notify
 * the parent ItemList.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem
	extends Item2
		implements PointerHandler {

	private Image icon;
	private String label;
	private String subtitle = null;
	private final PushRegistration source;
	private GraphicsState clipper = new GraphicsState();

	private int textWidth = 0;
	private Font font = null;
	private Font smallFont = null;

	public ImageTextItem(PushRegistration source, int screenWidth) {
		this.source = source;

		UiMetrics metrics = UiMetrics.getInstance();
		this.resize(screenWidth, metrics.getLineHeight());
		// Text width is what remains after the text start offset, the padding slot and a margin on
		// each side, e.g. 240 - 50 - 30 - 2*4 = 152.
		this.textWidth = screenWidth - metrics.getTextX()
			- metrics.getPadding() - 2 * metrics.getMargin();

		this.font = metrics.getFont();
		this.smallFont = metrics.getSmallFont();
		icon = OmbServer.getInstance().getManager().loadIcon(true, source);

		this.label = GraphicsUtils.truncateToWidth(source.getLocalizedMidletName(),
			this.font, this.textWidth);

		this.updateText(source);
	}
	
	private boolean selected = false;

	public final void paint(final Graphics g) {
		final UiMetrics metrics = UiMetrics.getInstance();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		boolean rtl = MidletInfo.isRtl();
		ListItem background;

		// The background is the single shared UiMetrics instance, so it is resized to this row,
		// one pixel narrower, before every paint.
		if (this.selected && (background = metrics.getBackground()) != null) {
			background.resize(this.bounds.width - 1, this.bounds.height);
			background.paint(g);
		}

		if (icon != null) {
			final int width = metrics.getPadding();
			final int height = metrics.getSpacing();
			if (this.clipper == null) {
				this.clipper = new GraphicsState();
			}
			// Clip state is saved so the icon's clip does not limit the text drawn afterwards; it
			// is restored once the icon is drawn.
			clipper.save(g);
			int y = (this.bounds.height - height) / 2;
			int x;
			// The icon slot is padding wide and spacing tall, vertically centered; it sits at the
			// left margin in RTL and against the right margin otherwise.
			if (rtl) {
				x = metrics.getMargin();
			} else {
				x = this.bounds.width - metrics.getMargin() - width;
			}
			g.setClip(x, y, width, height);
			// Centers the icon in the slot, e.g. slot 30 and icon 24 gives offset 3; a larger icon
			// gets a negative offset and is cut by the clip.
			x = x + (width - this.icon.getWidth()) / 2;
			y = y + (height - this.icon.getHeight()) / 2;
			g.drawImage(this.icon, x, y,
				Graphics.LEFT | Graphics.TOP);
			clipper.restore(g);
		}
		int textColor = this.selected ?
			metrics.getSelectedColor() : metrics.getItemColor();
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
		if (this.label != null) {
			dg.setARGBColor(textColor);
			g.setColor(textColor);
			g.setFont(metrics.getFont());
			g.drawString(this.label, x, metrics.getTextY(), anchor);
		}
		if (this.subtitle != null) {
			dg.setARGBColor(textColor);
			g.setColor(textColor);
			g.setFont(metrics.getSmallFont());
			g.drawString(this.subtitle, x, metrics.getSubTextY(), anchor);
		}
	}

	final PushRegistration getSource() {
		return this.source;
	}
	/**
	 * Count 0 clears the subtitle. With a user key the text is "(...)key" when hidden or "(3) key"
	 * otherwise. Without a key: hidden uses string 6 with %U replaced by "(...)", a count above 1
	 * uses string 6 with the number, and exactly 1 uses string 7. A negative count without a key
	 * leaves text null, so the earlier subtitle stays.
	 */
	final void updateText(PushRegistration source) {
		int totalCount;
		totalCount = source.getRegistrationType();

		String text = null;
		if (totalCount == 0) {
			this.subtitle = null;
			return;
		}
		String userKey = source.getUserKey();
		boolean hidden = source.isHidden();
		if (userKey != null) {
			if (hidden) {
				text = "(...)" + userKey;
			} else {
				text = "(" + totalCount + ") " + userKey;
			}
		} else if (hidden) {
			text = Strings.get(6);
			text = TextUtils2.replaceAll(text, "%U", "(...)");
		} else if (totalCount > 1) {
			text = Strings.get(6);
			text = TextUtils2.replaceAll(text, "%U", Integer.toString(totalCount));
		} else if (totalCount == 1) {
			text = Strings.get(7);
		}

		if (text != null) {
			this.subtitle = GraphicsUtils.truncateToWidth(text,
				this.smallFont, textWidth);
		}
	}

	/**
	 * Declines every pointer event by returning false.
	 */
	public final boolean handlePointer(int event, int x0, int y0) {
		return false;
	}

	public final void setFocused(boolean focus) {
		this.updateSelection(focus);
	}
	/**
	 * The cast requires the parent to be an ItemList, otherwise a ClassCastException is thrown.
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
}

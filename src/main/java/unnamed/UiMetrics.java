/*
 * Holds layout sizes, fonts, colors and an optional tinted highlight background, read once from
 * ThemeResources and the Display when init is called. getInstance returns null until init runs,
 * and reset clears the instance so the next init reads everything again. Rows and screens take all
 * their sizes and colors through these getters.
 */
package unnamed;

import com.nokia.mid.ui.theme.Theme;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class UiMetrics {
	private static UiMetrics instance;

	private int itemColor;
	static void reset() {
		instance = null;
	}
	static void init(Display display) {
		instance = new UiMetrics(display);
	}
	static UiMetrics getInstance() {
		return instance;
	}

	private UiMetrics(Display display) {
		// ThemeResources must already be loaded; a null table makes the first getInt throw
		// NullPointerException.
		ResourceTable res = ThemeResources.getInstance();
		this.padding = res.getInt(0x01000002);
		this.spacing = res.getInt(0x01000003);

		ResourceReader.loadImage(res.getString(0x03000000));
		this.lineHeight = res.getInt(0x01000000);
		res.getInt(0x01000001);
		this.textX = res.getInt(0x01000005);
		this.textY = res.getInt(0x01000006);
		this.subTextY = res.getInt(0x01000007);

		this.font = res.getFont(0x04000000);
		this.smallFont = res.getFont(0x04000001);

		this.margin = res.getInt(0x01000004);

		this.horizontalPadding = res.getInt(0x01000008);
		this.verticalPadding = res.getInt(0x01000009);

		// Item color starts as the display foreground and is replaced by the theme's list item
		// color when a theme is active; the selected color always comes from the display.
		this.itemColor = display.getColor(Display.COLOR_FOREGROUND);
		this.selectedColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
		Theme theme = GraphicsUtils.getActiveTheme2();
		if (theme != null) {
			this.itemColor = GraphicsUtils.getThemeColor(theme, "list", "itemColor");
		}
		this.background = null;
		String path;
		// The highlight background is optional: a missing path or any exception while loading or
		// tinting leaves it null, and rows then paint no highlight.
		try {
			path = res.getString(0x03000001);
			if (path != null) {
				int color = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
				Image highlight = ResourceReader.loadImage(path);
				Image image = GraphicsUtils.tintImage(highlight, 0x7C7C7C, color, 0x5c, 0x96, 0x5c, 0x96, 0x5c, 0x96);
				this.background = new NinePatchBox(image, true);
				this.background.setVisible(true);
			}
		} catch (Exception ex) {
		}
	}
	private Font font;
	private Font smallFont;
	private int selectedColor;
	private int padding;
	private int spacing;
	private int margin;
	private int lineHeight;
	private int textX;
	private int horizontalPadding;
	private int verticalPadding;

	private int textY;
	private int subTextY;
	private ListItem background;

	/**
	 * One instance is shared by every row, so callers resize it before each paint.
	 */
	public final ListItem getBackground() {
		return background;
	}

	public final int getPadding() {
		return padding;
	}
	
	public final int getSpacing() {
		return spacing;
	}
	
	public final int getMargin() {
		return margin;
	}
	
	public final int getLineHeight() {
		return lineHeight;
	}
	
	public final int getTextX() {
		return textX;
	}
	
	public final int getTextY() {
		return textY;
	}
	
	public final int getSubTextY() {
		return subTextY;
	}
	
	public final Font getFont() {
		return font;
	}
	
	public final Font getSmallFont() {
		return smallFont;
	}
	public final int getSelectedColor() {
		return selectedColor;
	}
	public final int getItemColor() {
		return this.itemColor;
	}
	public final int getHorizontalPadding() {
		return horizontalPadding;
	}
	
	public final int getVerticalPadding() {
		return verticalPadding;
	}
}

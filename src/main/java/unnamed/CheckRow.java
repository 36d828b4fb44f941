/*
 * Draws one list row for a push registration, with a title cut to fit the free width, a status
 * subtitle taken from Strings, and an icon in a box at the trailing edge (the leading edge in
 * right-to-left layouts). The check state lives in checkState, where 0 means checked and 1 means
 * unchecked. setChecked rewrites the subtitle and, outside arrow mode, the checkbox image. In
 * arrow mode the icon is a pair of arrows whose white or black variant follows the highlight, and
 * pointer events flip the state.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckRow extends Item2 implements PointerHandler {

    private Image icon = null;
    private String title;
    private String subtitle;
    /**
     * Width left for text after the text offset, the padding and a margin on each side. For
     * example, width 240, text x 40, padding 30 and margin 5 give 240 - 40 - 30 - 10 = 160 pixels.
     */
    private int textWidth = 0;
    private Font titleFont = null;
    private Font subtitleFont = null;
    private boolean highlighted = false;
    /**
     * Enabled state of the registration taken in the constructor. Nothing changes it afterwards,
     * so isCheckedState compares the current state against it.
     */
    private boolean checked = false;
    private GraphicsState painter = new GraphicsState();
    private final PushRegistration entry;
    private boolean arrowMode = false;
    /**
     * 0 while checked and 1 while unchecked; only setChecked writes it.
     */
    private short checkState;

    public CheckRow(PushRegistration source, int width, boolean arrowMode) {
        UiMetrics metrics;
        this.resize(width, (metrics = UiMetrics.getInstance()).getLineHeight());
        this.entry = source;
        this.arrowMode = arrowMode;
        this.textWidth = width - metrics.getTextX() - metrics.getPadding() - 2 * metrics.getMargin();
        this.titleFont = metrics.getFont();
        this.subtitleFont = metrics.getSmallFont();
        boolean enabled = source.isEnabled();
        this.checked = enabled;
        Font font = this.titleFont;
        int maxWidth = this.textWidth;
        this.title = GraphicsUtils.truncateToWidth(source.getLocalizedMidletName(), font, maxWidth);
        // Calls setChecked with the starting value, so the subtitle, checkState and, outside arrow
        // mode, the checkbox image exist before the first paint.
        int checkedFlag = this.checked ? 1 : 0;
        this.setChecked(checkedFlag != 0);
        // Arrow mode loads the unhighlighted arrow image here because setChecked leaves the icon
        // alone in that mode.
        if (arrowMode) {
            this.loadIcon("/qgn_2arrows_white.png");
        }

    }

    /**
     * If the resource cannot be read, the previous icon stays; if none was ever loaded, paint
     * skips the icon.
     */
    private void loadIcon(String path) {
        try {
            this.icon = Image.createImage(path);
        }
        catch (IOException e) {
        }
    }

    public final void paint(Graphics graphics) {
        UiMetrics metrics = UiMetrics.getInstance();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        boolean rtl = MidletInfo.isRtl();
        if (this.highlighted) {
            ListItem background;
            if ((background = metrics.getBackground()) != null) {
                // The background comes from UiMetrics and is shared, so it is resized to this row,
                // one pixel narrower, before each paint.
                background.resize(this.bounds.width - 1, this.bounds.height);
                background.paint(graphics);
            }
        }

        if (this.icon != null) {
            int boxWidth = metrics.getPadding();
            int boxHeight = metrics.getSpacing();
            int margin = metrics.getMargin();
            if (this.painter == null) {
                this.painter = new GraphicsState();
            }

            // The clip set below is meant only for the icon; saving and restoring the state keeps
            // it from cutting off the text drawn afterwards.
            this.painter.save(graphics);
            int boxY = (this.bounds.height - boxHeight) / 2;
            int boxX;
            if (rtl) {
                boxX = margin;
            } else {
                boxX = this.bounds.width - margin - boxWidth;
            }

            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            int iconY;
            if (this.arrowMode) {
                // Arrow icons are placed from the subtitle offset rather than centred. For
                // example, subtitle y 30 and icon height 16 put the top at 38, and any part
                // outside the box clip is not drawn.
                iconY = metrics.getSubTextY() + this.icon.getHeight() / 2;
            } else {
                // Centres the icon in the box. Row height 60 and box height 40 give boxY 10, so a
                // 20-pixel icon starts at 10 + 10 = 20.
                iconY = boxY + (boxHeight - this.icon.getHeight()) / 2;
            }

            int iconX = boxX + (boxWidth - this.icon.getWidth()) / 2;

            // Anchor 20 is TOP|LEFT, so iconX and iconY mark the image's top-left corner.
            graphics.drawImage(this.icon, iconX, iconY, 20);

            this.painter.restore(graphics);
        }

        int color = this.highlighted ? metrics.getSelectedColor() : metrics.getItemColor();
        int anchor;
        int textX;
        if (rtl) {
            // Anchor 24 is TOP|RIGHT, so in right-to-left layouts the text ends at the mirrored
            // offset instead of starting there.
            anchor = 24;
            textX = this.bounds.width - metrics.getTextX();
        } else {
            anchor = 20;
            textX = metrics.getTextX();
        }

        if (this.title != null) {
            // The colour is set both as ARGB through DirectGraphics and on the plain Graphics.
            directGraphics.setARGBColor(color);
            graphics.setColor(color);
            graphics.setFont(this.titleFont);

            graphics.drawString(this.title, textX, metrics.getTextY(), anchor);
        }

        if (this.subtitle != null) {
            directGraphics.setARGBColor(color);
            graphics.setColor(color);
            graphics.setFont(this.subtitleFont);
            graphics.drawString(this.subtitle, textX, metrics.getSubTextY(), anchor);
        }

    }

    final void setChecked(boolean checked) {
        if (checked) {
            this.subtitle = Strings.getString(21);
            this.checkState = 0;
            if (!this.arrowMode) {
                this.loadIcon("/checkbox_active.png");
            }
        } else {
            this.subtitle = Strings.getString(22);
            this.checkState = 1;
            if (!this.arrowMode) {
                this.loadIcon("/checkbox_inactive.png");
            }
        }

        // Only in arrow mode and only once the row has a parent, which is cast to ItemList. The
        // list's selected index is released and its owner is notified.
        if (this.arrowMode) {
            if (this.parent != null) {
                ItemList list = (ItemList) this.parent;
                int selected = list.selectedIndex;
                list.releaseCachedItem(selected);
                list.notifyOwner();
            }
        }

    }

    final PushRegistration getEntry() {
        return this.entry;
    }

    public final String getTitle() {
        return this.title;
    }

    public final short getCheckState() {
        return this.checkState;
    }

    public final void toggle() {
        if (this.checkState == 1) {
            this.setChecked(true);
        } else {
            this.setChecked(false);
        }

    }

    /**
     * True when the current state differs from the enabled state seen at construction: state 1
     * with checked true, or state 0 with checked false.
     */
    public final boolean isCheckedState() {
        if (this.checkState == 1) {
            if (this.checked) {
                return true;
            }
        }

        if (this.checkState == 0) {
            if (!this.checked) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only arrow-mode rows react, on event 2 or 5 with modifiers 3; the method always returns
     * false.
     */
    public final boolean handlePointer(int key, int event, int modifiers) {
        if (this.arrowMode && (event == 2 || event == 5) && modifiers == 3) {
            this.toggle();
        }

        return false;
    }

    public final void setFocused(boolean focused) {
        this.applyHighlight(focused);
    }

    /**
     * In arrow mode the white arrows are shown unhighlighted and the black arrows highlighted. The
     * parent, if set, is notified in every mode.
     */
    public final void applyHighlight(boolean highlighted) {
        this.highlighted = highlighted;
        if (this.arrowMode) {
            if (!highlighted) {
                this.loadIcon("/qgn_2arrows_white.png");

            } else {
                this.loadIcon("/qgn_2arrows_black.png");
            }
        }
        if (this.parent != null) {
            ((ItemList) this.parent).notifyOwner();
        }
    }

    public final boolean isFocusable() {
        return true;
    }
}

package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.theme.ColorElement;
import com.nokia.mid.ui.theme.Theme;
import com.nokia.mid.ui.theme.ThemeManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and layout helpers; the private constructor keeps it from being instantiated.
 */
public final class GraphicsUtils {

    /**
     * Both flags are set once, from system properties, when the class loads (see the static
     * block).
     */
    private static boolean customFontSizeEnabled;
    private static boolean themeSupported;

    private GraphicsUtils() {
    }

    /**
     * The rectangle is half-open: left and top are inside, left + width and top + height are not.
     * With left 10 and width 5, x from 10 to 14 is inside and x = 15 is outside.
     */
    public final static boolean isPointInRect(int x, int y, int left, int top, int width, int height) {
        if (x < left || x >= (left + width) || y < top || y >= (top + height)) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isPointInRect, both far edges count as inside. Only the box's own position plus
     * translation is used; the offsets of its parents are not added (accumulatedX/Y do that).
     */
    public final static boolean isPointInBox(int x, int y, ListItem box) {
        int left = box.getX() + box.getOffsetX();
        int top = box.getY() + box.getOffsetY();
        
        if (x < left || y < top) {
            return false;
        }
        
        int w = box.getWidth();
        int h = box.getHeight();
        
        // x == left + w still passes.
        if (x > left + w || y > top + h) {
            return false;
        }
        
        return true;
    }

    /**
     * A null string gives null, maxWidth <= 0 gives "", and a string that fits is returned
     * unchanged. Otherwise the result is a prefix plus "...".
     */
    public static String truncateToWidth(final String str, final Font font, final int maxWidth) {
        try {
            String result = str;
            if (result == null) {
                result = null;
            } else if (maxWidth <= 0) {
                result = "";
            } else {
                // If no prefix fits, the backward loop drives the index below zero. The
                // IndexOutOfBoundsException that follows is turned into "".
                if (font.stringWidth(result) > maxWidth) {
                    String ellipsis = "...";
                    int ellipsisWidth = font.stringWidth(ellipsis);
                    int i;

                    // Step back from at most 20 characters until the text and ellipsis fit
                    for (i = Math.min(result.length(), 20); font.substringWidth(result, 0, i) + ellipsisWidth > maxWidth; --i) {
                    }

                    // Moves forward to the first prefix whose width plus the ellipsis reaches
                    // maxWidth. This never runs past the end, because the whole string is already
                    // wider than maxWidth.
                    do {
                        ++i;
                    } while (font.substringWidth(result, 0, i) + ellipsisWidth < maxWidth);

                    // i is the first length that no longer fits, so i - 1 characters are kept.
                    result = (new StringBuffer()).append(result.substring(0, i - 1)).append(ellipsis).toString();
                }
            }
            return result;
        } catch (IndexOutOfBoundsException e) {
            return "";
        }

    }

    /**
     * Returns the lines in order. A null or empty string gives one empty line.
     */
    public static String[] wrapText(final String str, final Font font, final int lineWidth, int lineSpacing) {
        if (str == null || str.length() == 0) {
            return new String[] { "" };
        }
        // Direction comes from the first character only. If it is Arabic, every line after the
        // first gets a right-to-left mark (U+200F).
        boolean lineStartsRTL = TextUtils.isArabic(str.charAt(0));
        // Tabs and carriage returns become spaces, so they act as ordinary break points.
        String workingStr = str.replace('\t', ' ');
        workingStr = workingStr.replace('\r', ' ');
        int lineStart = 0;
        int breakAt = 0;
        int currentWidth = 0;
        int currentChar = 0;
        boolean atBreakingChar = false, atNewline = false, needsSplit = false;

        // Holds two entries per line: the start index (inclusive) and the end index (exclusive) in
        // workingStr.
        Vector breaks = new Vector();

        // The loop runs one index past the end. The end of the text then acts as a newline, which
        // flushes the last line.
        for (int nextBreakAt = 0; nextBreakAt <= workingStr.length(); nextBreakAt++) {
            if (nextBreakAt < workingStr.length()) {
                currentChar = workingStr.charAt(nextBreakAt);
                switch (currentChar) {
                case ' ':
                case '\t':
                    atBreakingChar = true;
                    break;
                case '\n':
                    atNewline = true;
                    atBreakingChar = true;
                    break;
                }
            } else {
                atNewline = true;
                atBreakingChar = true;
            }

            if (atBreakingChar) {
                // The segment runs from the previous break character up to this one, so it
                // includes that leading space. currentWidth is the width of the line up to
                // breakAt.
                int stringWidth = font.substringWidth(workingStr, breakAt, nextBreakAt - breakAt);
                int totalWidth = stringWidth + currentWidth;
                // Exact fit: the line ends here, the break character is dropped, and the next line
                // starts after it.
                if (totalWidth == lineWidth) {

                    breaks.addElement(new Integer(lineStart));
                    breaks.addElement(new Integer(nextBreakAt));

                    breakAt = lineStart = nextBreakAt + 1;
                    currentWidth = 0;
                    atNewline = false;
                } else if (totalWidth > lineWidth) {
                    // An earlier break exists on this line, so the line is closed there and the
                    // word after it moves to the next line.
                    if (breakAt > lineStart) {
                        breaks.addElement(new Integer(lineStart));
                        breaks.addElement(new Integer(breakAt));

                        lineStart = breakAt + 1;
                        // The leading break character is not carried onto the new line, so its
                        // width is subtracted.
                        int remainingWidth = stringWidth - font.charWidth(workingStr.charAt(breakAt));
                        if (remainingWidth <= lineWidth) {
                            currentWidth = remainingWidth;
                            breakAt = nextBreakAt;
                        } else {
                            currentWidth = 0;
                            needsSplit = true;
                        }
                    } else if (stringWidth <= lineWidth) {
                        breaks.addElement(new Integer(lineStart));
                        breaks.addElement(new Integer(lineStart));

                        currentWidth = stringWidth;
                        breakAt = nextBreakAt;
                    } else {
                        needsSplit = true;
                    }

                    if (needsSplit) {
                        // The word is wider than a line: cut it into pieces, finding each cut by binary search
                        int available = lineWidth - currentWidth;
                        while (true) {
                            // Binary search for the longest prefix from lineStart that fits in
                            // available. upper tracks the smallest end index found too wide. The
                            // search ends when mid stops moving.
                            int mid = lineStart + (nextBreakAt - lineStart) / 2;
                            int cut = nextBreakAt;
                            int upper = nextBreakAt;
                            while (Math.abs(mid - cut) > 0) {
                                currentWidth = font.substringWidth(workingStr, lineStart, mid - lineStart);
                                cut = mid;
                                if (currentWidth > available) {
                                    if (upper > mid) {
                                        upper = mid;
                                    }
                                    mid = lineStart + (mid - lineStart) / 2;
                                    continue;
                                }
                                if (currentWidth == available) {
                                    break;
                                }
                                mid += (upper - mid) / 2;
                            }
                            // If even the last probe is too wide, or no character fits, the cut
                            // falls after one character. Each piece then holds at least one
                            // character, and the outer loop always advances.
                            if (currentWidth > available || cut <= lineStart) {
                                cut = lineStart + 1;
                            }

                            breaks.addElement(new Integer(lineStart));
                            breaks.addElement(new Integer(cut));

                            // Only the first piece shares its line with earlier text; later pieces
                            // get the full width.
                            available = lineWidth;
                            lineStart = cut;
                            breakAt = nextBreakAt;
                            // Pieces are cut until the rest of the word fits on a line. That rest
                            // becomes the start of the current line.
                            currentWidth = font.substringWidth(workingStr, lineStart, nextBreakAt - lineStart);
                            if (currentWidth <= lineWidth) {
                                needsSplit = false;
                                break;
                            }
                        }
                    }
                } else {
                    currentWidth = totalWidth;
                    breakAt = nextBreakAt;
                }

                // On a newline, or at the end of the text, the current line closes here and the
                // newline itself is left out. The lineStart check means text ending just after a
                // break adds no trailing empty line; for "ab\n" the result is one line, "ab".
                if (atNewline && lineStart < workingStr.length()) {
                    if (nextBreakAt >= lineStart) {

                        breaks.addElement(new Integer(lineStart));
                        breaks.addElement(new Integer(nextBreakAt));

                        breakAt = lineStart = nextBreakAt + 1;
                        currentWidth = 0;
                    }
                }
                atNewline = false;
                atBreakingChar = false;
            }
        }

        // The vector holds two entries per line.
        String[] result = new String[breaks.size() / 2];

        for (int i = 0; i < result.length; i++) {
            result[i] =
                    workingStr.substring(((Integer) breaks.elementAt(i * 2)).intValue(), ((Integer)
                            breaks.elementAt(i * 2 + 1)).intValue());
            // The first line keeps its text unchanged; only the lines that follow get the mark.
            if (i <= 0 || !lineStartsRTL) continue;
            result[i] = (new StringBuffer()).append("\u200F").append(result[i]).toString();
        }

        return result;
    }

    /**
     * Applies alpha to an image.
     * 
     * @param image - Image to be faded
     * @param alpha - Alpha amount 0 -> 100
     * @return resulting image (width/height the same as the original image)
     */
    public static Image applyAlpha(final javax.microedition.lcdui.Image image, final int alpha) {
        // Returns a new image; the source image is only read. alpha is not clamped, so keep it in
        // 0..100.
        final int width = image.getWidth();
        final int height = image.getHeight();

        final int[] oldPixels = new int[width * height];
        image.getRGB(oldPixels, 0, width, 0, 0, width, height);
        final int[] newPixels = new int[oldPixels.length];
        scaleAlphaArray(oldPixels, newPixels, alpha);
        return Image.createRGBImage(newPixels, width, height, true);
    }

    /*
     * Scales the alpha value of oldPixels and puts the result in newPixels.
     */
    public static void scaleAlphaArray(final int oldPixels[], final int newPixels[],
            final int alpha) {
        // Each element is read before it is written, so newPixels may be the same array as
        // oldPixels. It must be at least oldPixels.length long. An alpha byte of 0x80 scaled by 50
        // gives 0x40, and the color channels are kept.
        for (int i = 0; i < oldPixels.length; i++) {
            final int pixel = oldPixels[i];
            final int alphaAmount = (int) (pixel >>> 24) * alpha / 100;
            final int newPixel = (int) (alphaAmount << 24) | (pixel & 0x00FFFFFF);
            newPixels[i] = newPixel;
        }
    }

    /**
     * Returns the pixel width of the widest string in the given array.
     * 
     * @param font drawing font
     * @param strings string to evaluate
     * @param stringWidths - A array filled with the computed string widths. Can be null.
     * @return maximum string width
     */
    public final static int maxStringWidth(Font font, final String[] strings, final int stringWidths[]) {
        // An empty array gives 0. A non-null stringWidths must hold at least strings.length
        // entries.
        int width = 0;

        for (int i = 0; i < strings.length; i++) {
            int stringWidth = font.stringWidth(strings[i]);

            if (stringWidths != null) {
                stringWidths[i] = stringWidth;
            }

            if (stringWidth > width) {
                width = stringWidth;
            }
        }

        return width;
    }

    /**
     * This is the single-color form of scaleAlphaArray: 0xFF336699 at 50 gives 0x7F336699.
     */
    public final static int scaleColorAlpha(final int origColor, final int percentage) {
        final int alpha = origColor >>> 24;
        return (alpha * percentage / 100) << 24 | (origColor & 0x00FFFFFF);
    }

    /**
     * Adds the position and translation of the item and of every ancestor. The recursion depth
     * equals the nesting depth.
     */
    public final static int accumulatedX(ListItem item) {
        ListItem p = item.getParent();

        return item.getX() + item.getOffsetX() + (p == null ? 0 : accumulatedX(p));
    }

    public final static int accumulatedY(ListItem item) {
        ListItem p = item.getParent();

        return item.getY() + item.getOffsetY() + (p == null ? 0 : accumulatedY(p));
    }

    /**
     * Factory method to create a CanvasPanel with the given ID.
     * 
     * @param context The canvas that will host this CanvasPanel
     * @param id The ID to associate with the new CanvasPanel
     * @return The new CanvasPanel
     */
    public static CanvasPanel createPanel(Canvas context, int id) {
        final CanvasPanel panel = new CanvasPanel(id);
        context.getWidth();
        context.getHeight();

        return panel;
    }

    /**
     * Colorize the greyish pixels of an image (every channel between 92 and 150).
     * 
     * @param image image to be colorized
     * @param style not used
     * @param baseColor color for the resultant image
     * @param r1 not used
     * @param g1 not used
     * @param b1 not used
     * @param r2 not used
     * @param g2 not used
     * @param b2 not used
     * @return colorized image with alpha channel
     */
    public static Image tintImage(final javax.microedition.lcdui.Image image, final int style, final int baseColor,
            final int r1, final int g1, final int b1, final int r2, final int g2, final int b2) {
        // A channel value of 124 maps to the base color; other values keep their offset from it.
        // The alpha is kept.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int deltaR, deltaG, deltaB;
        deltaR = 124;
        deltaG = 124;
        deltaB = 124;

        final int newR = baseColor >> 16 & 0xFF;
        final int newG = baseColor >> 8 & 0xFF;
        final int newB = baseColor & 0xFF;

        for (int i = 0; i < pixels.length; i++) {
            final int red = pixels[i] >> 16 & 0xFF;
            final int green = pixels[i] >> 8 & 0xFF;
            final int blue = pixels[i] & 0xFF;

            // We'll apply the change only to the greyish pixels
            if (red < 92 || red > 150 || green < 92 || green > 150 || blue < 92 || blue > 150) {
                continue;
            }

            final int diffR = deltaR - red;
            final int diffG = deltaG - green;
            final int diffB = deltaB - blue;

            // Each channel keeps its offset from 124 around the base color. For red 100 and a base
            // red of 200, diff is 24, so rr is 176. The result is clamped to 0..255.
            int rr = newR - diffR;
            int gg = newG - diffG;
            int bb = newB - diffB;

            if (rr < 0) rr = 0;
            else if (rr > 255) rr = 255;

            if (gg < 0) gg = 0;
            else if (gg > 255) gg = 255;

            if (bb < 0) bb = 0;
            else if (bb > 255) bb = 255;

            final int clr = pixels[i] & 0xFF000000 | rr << 16 | gg << 8 | bb;

            pixels[i] = clr;

        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Utility method for creating a standard font.
     * 
     * @param family - The family of the font to create.
     * @param style - The style of the font to create.
     * @param size - A number representing the desired size.
     * @return a Font which is as close to the specified parameters as possible.
     */
    public static Font createFont(int family, int style, int size) {
        // Pixel sizes are honoured only when the platform property enables them. Otherwise the
        // size is mapped to the nearest of the three standard MIDP sizes; 14, for example, becomes
        // medium.
        if (customFontSizeEnabled) {
            return DirectUtils.getFont(family, style, size);
        } else {
            int miniJavaFontSize = 0; // MEDIUM
            if (size < 12) {
                miniJavaFontSize = 8; // SMALL
            } else if (size < 18) {
                miniJavaFontSize = 0; // MEDIUM
            } else {
                miniJavaFontSize = 16; // LARGE
            }
            return Font.getFont(family, style, miniJavaFontSize);
        }
    }

    /**
     * Utility method for getting theme colors.
     * 
     * @param theme Theme object to get the color from or null to get from active theme.
     * @param group Constant with group name of the color element.
     * @param element Constant with name of the color element.
     * @return Color element as int or 0x00000000 if unable to get color.
     */
    public static final int getThemeColor(Theme theme, String group, String element) {
        // The returned value is 0, a transparent black.
        final int white = 0x00000000;
        if (theme == null) {
            theme = getActiveTheme2();
        }
        if (themeSupported) {
            if (theme != null) {
                // Any exception from the lookup or from the cast to ColorElement gives 0.
                try {
                    ColorElement color = ((ColorElement) theme.getElement(group, element));
                    return color.getColor();
                } catch (Exception e) {
                    return white;
                }
            } else {
                return white;
            }
        } else {
            return white;
        }
    }

    /**
     * Returns the active Theme. If themes are not supported, return value is null.
     * 
     * @return Theme object that is currently active (the one that color elements are read from)
     */
    public static final Theme getActiveTheme2() {
        if (themeSupported) {
            return ThemeManager.getInstance().getActiveTheme();
        } else {
            return null;
        }
    }

    static {
        // Read once; later changes to these properties have no effect.
        GraphicsUtils.customFontSizeEnabled =
                "true".equals(System.getProperty("com.nokia.mid.ui.customfontsize"));
        GraphicsUtils.themeSupported =
                System.getProperty("com.nokia.mid.ui.theme.version") != null;
    }

    /**
     * Gets the delta of the screen based on the key modifier.
     * 
     * @param inputKey Input key that changes the screen coordinates
     * @param horizontal Horizontal screen indicator
     * @return Delta of inputKey onto the horizontal/vertical screen coordinates
     */
    public static final int getDirectionDelta(int inputKey, boolean horizontal) {
        // This compares against Canvas game-action constants, so callers must pass a game action,
        // not a raw key code. Any other action, or an action on the other axis, gives 0.
        int delta = 0;

        if (horizontal) {
            switch (inputKey) {
            case Canvas.LEFT:
                delta = -1;
                break;

            case Canvas.RIGHT:
                delta = 1;
                break;
            }
        } else {
            switch (inputKey) {
            case Canvas.UP:
                delta = -1;
                break;

            case Canvas.DOWN:
                delta = 1;
                break;
            }
        }

        return delta;
    }

}

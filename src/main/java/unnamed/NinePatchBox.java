/*
 * Draws a nine-patch image stretched to the item's bounds: corners keep their size, edges stretch
 * along one axis and the centre along both. A one-pixel marker border around the image marks the
 * stretchable band, which setImage reads once into the inner fields. Painting renders the
 * stretched image once per size into an offscreen image, shares it through a static cache keyed by
 * size and source image, and fades it by alpha through pixel buffers. Without caching,
 * drawNinePatch paints straight to the target with an alpha-applied copy of the source.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NinePatchBox
        extends Item2 {

    private Image sourceImage;
    private boolean cached;
    private Image scaledImage;
    /**
     * These are inner bounds in image coordinates: innerLeft and innerTop are the first
     * stretchable pixel, and innerRight and innerBottom are one past the last.
     */
    private int innerLeft = 0;
    private int innerRight = 0;
    private int innerTop = 0;
    private int innerBottom = 0;
    /**
     * ARGB copy of scaledImage and its alpha-scaled output, kept only while alpha is between 1 and
     * 99.
     */
    private int[] pixels;
    private int[] pixelsOut;

    /**
     * Shared by all boxes, so boxes with the same source image and size reuse one rendered image.
     */
    private static ScaledImageCache scaledCache = new ScaledImageCache();

    /**
     * Lazily resolved class of ScaledImageKey, compared in ScaledImageKey.equals.
     */
    static Class cacheKeyClass;

    private NinePatchBox(final boolean cached) {
        this.cached = cached;
    }

    // the flag argument is ignored, the box always renders through the cache
    public NinePatchBox(final Image image, final boolean cached) {
        this(true);
        this.setImage(image);
    }

    private synchronized void setImage(final Image image) {
        sourceImage = image;
        scaledImage = null;
        pixels = null;
        pixelsOut = null;
        if (image != null) {
            // The marker row excludes the two corner pixels; stretch markers are read from the top
            // row, or from the bottom row when the top row has none.
            int size = image.getWidth() - 2;
            int[] rgb = new int[size];
            image.getRGB(rgb, 0, size, 1, 0, size, 1);
            innerLeft = findStart(rgb);
            if (innerLeft == -1) {
                image.getRGB(rgb, 0, size, 1, image.getHeight() - 1, size, 1);
                innerLeft = findStart(rgb);
            }
            innerRight = findEnd(rgb);
            if (innerLeft == -1 || innerRight == -1) {
                throw new IllegalArgumentException("Invalid top/bottom marker");
            }

            // The same scan runs down the left column, falling back to the right column.
            size = image.getHeight() - 2;
            rgb = new int[size];
            image.getRGB(rgb, 0, 1, 0, 1, 1, size);
            innerTop = findStart(rgb);
            if (innerTop == -1) {
                image.getRGB(rgb, 0, 1, image.getWidth() - 1, 1, 1, size);
                innerTop = findStart(rgb);
            }
            innerBottom = findEnd(rgb);
            if (innerTop == -1 || innerBottom == -1) {
                throw new IllegalArgumentException("Invalid left/right marker");
            }
        }
        this.clearImage();
    }

    /**
     * Any non-zero ARGB value counts as a marker. The +1 turns an array index into an image x or
     * y, since the array starts after the corner pixel; e.g. markers at rgb[2..4] give start 3.
     */
    private static int findStart(final int[] rgb) {
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] != 0x00000000) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns one past the last marker in image coordinates: markers at rgb[2..4] give 4+2 = 6, so
     * 6-3 = 3 stretchable pixels.
     */
    private static int findEnd(final int[] rgb) {
        for (int i = rgb.length - 1; i >= 0; i--) {
            if (rgb[i] != 0x00000000) {
                return i + 2;
            }
        }
        return -1;
    }

    public final synchronized void paint(final Graphics g) {
        super.paint(g);
        // With alpha 0 or empty bounds, nothing is drawn beyond the base item.
        if ((sourceImage != null) && (alpha > 0)) {
            int width = this.bounds.width;
            int height = this.bounds.height;
            if ((width <= 0) || (height <= 0)) {
                return;
            }
            if (cached) {
                // do a quick check if the bounds have changed
                if (scaledImage == null
                        || scaledImage.getWidth() != width
                        || scaledImage.getHeight() != height) {
                    // try locating cached image
                    ScaledImageKey key = new ScaledImageKey(this);
                    // The lookup key is rebuilt from the current bounds and source image. An entry
                    // whose image was collected is removed, so a fresh image is rendered and
                    // stored.
                    CacheValue entry = (CacheValue) scaledCache.entries.get(key);
                    if (entry != null && entry.imageRef.get() == null) {
                        scaledCache.entries.remove(key);
                        entry = null;
                    }
                    scaledImage = entry != null ? (Image) entry.imageRef.get() : null;
                    if (scaledImage == null) {
                        // The blank image is rendered at full opacity; fading happens below, on
                        // its pixels.
                        scaledImage = DirectUtils.createImage(width, height, 0);
                        scaledCache.entries.put(new ScaledImageKey(this), new CacheValue(scaledImage));
                        drawNinePatch(scaledImage.getGraphics(), width, height);
                    }
                    if (cached) {
                        int alpha = this.alpha;
                        // Partial alpha reads the pixels once into pixels and writes the faded
                        // copy to pixelsOut; alpha 100 drops both buffers, so the image is drawn
                        // directly.
                        if (scaledImage != null && alpha > 0 && alpha < 100) {
                            if (pixels == null) {
                                int w = scaledImage.getWidth();
                                int h = scaledImage.getHeight();
                                pixels = new int[w * h];
                                pixelsOut = new int[w * h];
                                scaledImage.getRGB(pixels, 0, w, 0, 0, w, h);
                            }
                            GraphicsUtils.scaleAlphaArray(pixels, pixelsOut, alpha);
                        } else {
                            pixels = null;
                            pixelsOut = null;
                        }
                    }
                }
                // pixelsOut uses width as its scan length, matching the rendered image, which has
                // the size of the current bounds.
                if (pixelsOut != null) {
                    g.drawRGB(pixelsOut, 0, width, 0, 0, width, height, true);
                } else if (scaledImage != null) {
                    g.drawImage(scaledImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                }
            } else {
                drawNinePatch(g, width, height);
            }
        }
    }

    private void drawNinePatch(final Graphics g, final int width, final int height) {
        Image img = sourceImage;
        // Only the uncached path fades the source itself; the cached path fades the finished image
        // in paint.
        if (!cached) {
            int alpha = this.alpha;
            if (alpha <= 0) {
                return;
            }
            if (alpha < 100) {
                img = GraphicsUtils.applyAlpha(sourceImage, alpha);
            }
        }
        int imgWidth = sourceImage.getWidth();
        int imgHeight = sourceImage.getHeight();
        // Don't draw the marker width/height
        int leftWidth = innerLeft - 1;
        // With a 10-pixel-wide image, innerLeft 3 and innerRight 6, leftWidth is 2, rightWidth
        // 10-6-1 = 3 and middleWidth 3; a 50-wide target leaves spaceWidth 45 for the stretched
        // middle.
        int rightWidth = imgWidth - innerRight - 1;
        int topHeight = innerTop - 1;
        int bottomHeight = imgHeight - innerBottom - 1;
        int middleWidth = innerRight - innerLeft;
        int middleHeight = innerBottom - innerTop;
        // Corners are copied unscaled; spaceWidth and spaceHeight are what the stretched edges and
        // centre must fill.
        int spaceWidth = width - leftWidth - rightWidth;
        int spaceHeight = height - topHeight - bottomHeight;
        // top-left
        if (leftWidth > 0 && topHeight > 0) {
            g.drawRegion(img, 1, 1, leftWidth, topHeight, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        // top-right
        if (rightWidth > 0 && topHeight > 0) {
            g.drawRegion(img, innerRight, 1, rightWidth, topHeight, 0, leftWidth + spaceWidth, 0, Graphics.TOP|Graphics.LEFT);
        }
        // bottom-left
        if (leftWidth > 0 && bottomHeight > 0) {
            g.drawRegion(img, 1, innerBottom, leftWidth, bottomHeight, 0, 0, topHeight + spaceHeight, Graphics.TOP|Graphics.LEFT);
        }
        // bottom-right
        if (rightWidth > 0 && bottomHeight > 0) {
            g.drawRegion(img, innerRight, innerBottom, rightWidth, bottomHeight, 0, leftWidth + spaceWidth, topHeight + spaceHeight, Graphics.TOP|Graphics.LEFT);
        }
        // top
        if (topHeight > 0) {
            // Each edge is cut into its own image first because scaleImage reads whole images.
            Image sub = DirectUtils.createImage(middleWidth, topHeight, 0);
            sub.getGraphics().drawRegion(img, innerLeft, 1, middleWidth, topHeight, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
            g.drawImage(scaleImage(sub, spaceWidth, topHeight), leftWidth, 0, Graphics.TOP|Graphics.LEFT);
        }
        // bottom
        if (bottomHeight > 0) {
            Image sub = DirectUtils.createImage(middleWidth, bottomHeight, 0);
            sub.getGraphics().drawRegion(img, innerLeft, innerBottom, middleWidth, bottomHeight, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
            g.drawImage(scaleImage(sub, spaceWidth, bottomHeight), leftWidth, topHeight + spaceHeight, Graphics.TOP|Graphics.LEFT);
        }
        // left
        if (leftWidth > 0) {
            Image sub = DirectUtils.createImage(leftWidth, middleHeight, 0);
            sub.getGraphics().drawRegion(img, 1, innerTop, leftWidth, middleHeight, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
            g.drawImage(scaleImage(sub, leftWidth, spaceHeight), 0, topHeight, Graphics.TOP|Graphics.LEFT);
        }
        // right
        if (rightWidth > 0) {
            Image sub = DirectUtils.createImage(rightWidth, middleHeight, 0);
            sub.getGraphics().drawRegion(img, innerRight, innerTop, rightWidth, middleHeight, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
            g.drawImage(scaleImage(sub, rightWidth, spaceHeight), leftWidth + spaceWidth, topHeight, Graphics.TOP|Graphics.LEFT);
        }
        // center
        Image sub = DirectUtils.createImage(middleWidth, middleHeight, 0);
        sub.getGraphics().drawRegion(img, innerLeft, innerTop, middleWidth, middleHeight, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
        g.drawImage(scaleImage(sub, spaceWidth, spaceHeight), leftWidth, topHeight, Graphics.TOP|Graphics.LEFT);
    }

    // nearest-neighbour scaling in 9-bit fixed point
    private static Image scaleImage(Image source, int width, int height) {
        // Ratios are source pixels per target pixel times 512. Scaling 3 pixels to 45 gives
        // 1536/45 = 34, so x 44 maps to 34*44 >> 9 = 2, the last source column. Width and height
        // are divisors, so both must be positive.
        final int fp = 1 << 9;
        int alpha = 255;
        int wRatio = fp * source.getWidth() / width;
        int hRatio = fp * source.getHeight() / height;
        int rowStride = source.getWidth();
        int[] colorOri = new int[width * height];
        int[] colorsrc = new int[source.getWidth() * source.getHeight()];
        source.getRGB(colorsrc, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        int x = 0;
        int y = 0;
        // One loop walks the target row by row, wrapping x at width.
        while (y < height) {
            int color = colorsrc[(wRatio * x >>> 9) + (hRatio * y >> 9) * rowStride];
            // alpha is fixed at 255, so each pixel keeps its own alpha.
            colorOri[x + y * width] = color & 0xFFFFFF | (color >>> 24) * alpha / 255 << 24;
            if (++x == width) {
                y++;
                x = 0;
            }
        }
        return Image.createRGBImage(colorOri, width, height, true);
    }

    static Image getImage(final NinePatchBox box) {
        return box.sourceImage;
    }

    /**
     * Turns a missing class into an Error, so ScaledImageKey.equals needs no checked exception.
     */
    static Class classForName(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}

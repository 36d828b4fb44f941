/*
 * Wraps a string to a width with a given font and draws the lines aligned inside the item's
 * bounds, faded by alpha. setText needs the font first; setText and resize both rerun layoutLines,
 * which precomputes the top y, each line's x and the anchor that paint uses.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock
	extends Item2
{

	private String[] lines = null;

	/**
	 * Pixel width of each wrapped line, filled by maxStringWidth and used for centring.
	 */
	private int[] lineWidths = null;
	
	private Font font = null;
	
	private int color = 0;
	
	private int lineHeight = 0;
	
	private int alignment = Graphics.HCENTER|Graphics.TOP;
	
	private int[] lineX;
	
	private int lineY;
	
	private int anchor;
	
	private boolean autoHeight = false;

	public TextBlock()
	{
	}
	
	public TextBlock(final int color, final Font font, final String text, final int width, final int height, final int alignmentFlags)
	{
		this.alignment = alignmentFlags;
		this.resize(width, height);
		this.setFont(font);
		this.color = color;
		this.setText(text, width, false);
	}
	
	public TextBlock(final int color, final Font font, final String text, final int width, final int alignmentFlags, final boolean autoHeight)
	{
		this.autoHeight = true;
		this.alignment = alignmentFlags;
		this.resize(width, 1);
		this.setFont(font);
		this.color = color;
		this.setText(text, width, false);
	}
	
	private void setFont(final Font font)
	{
		this.font = font;
		this.lineHeight = font.getHeight();
	}

	// width -1 uses the element width, -2 the width of the whole text
	private void setText(final String text, final int width, final boolean fitWidth)
	{
		if (this.font == null)
		{
			throw new IllegalStateException("Font not set");
		}
		int wrapWidth;
		if (width == -1)
		{
			wrapWidth = this.bounds.width;
			if (wrapWidth <= 0)
			{
				throw new IllegalStateException("Element width is less or equal to 0");
			}
		}
		else if (width == -2)
		{
			wrapWidth = this.font.stringWidth(text);
		}
		else
		{
			// Widths below -2 are rejected; a width of -1 needs positive bounds.
			if (width < -2)
			{
				throw new IllegalArgumentException();
			}
			wrapWidth = width;
		}
		// Null text clears the lines, so nothing is painted.
		if (text != null)
		{
			this.lines = GraphicsUtils.wrapText(text, this.font, wrapWidth, 0);
			this.lineWidths = new int[this.lines.length];
			final int maxStringWidth = GraphicsUtils.maxStringWidth(this.font, this.lines, this.lineWidths);
			// fitWidth sizes the item to the widest line. autoHeight keeps the wrap width and
			// grows the height to fit, e.g. 3 lines of a 15-pixel font give 45.
			if (fitWidth)
			{
				this.resize(maxStringWidth, this.lines.length * this.font.getHeight());
			}
			else if (this.autoHeight)
			{
				this.resize(wrapWidth, this.lines.length * this.font.getHeight());
			}
		}
		else
		{
			this.lines = null;
			this.lineWidths = null;
		}
		this.layoutLines();
	}

	public final void resize(final int width, final int height)
	{
		super.resize(width, height);
		this.layoutLines();
	}

	public final void paint(final Graphics graphics)
	{
		super.paint(graphics);
		final int alpha = this.alpha;
		if (this.lines != null && alpha > 0)
		{
				final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
				// Full alpha uses the color as given; otherwise a faded color is set on both the
				// Graphics and its DirectGraphics view.
				if (alpha == 100)
				{
					directGraphics.setARGBColor(this.color);
					graphics.setColor(this.color);
				}
				else
				{
					directGraphics.setARGBColor(GraphicsUtils.scaleColorAlpha(this.color, alpha));
					graphics.setColor(GraphicsUtils.scaleColorAlpha(this.color, alpha));
				}
				graphics.setFont(this.font);
				int lineY = this.lineY;
				for (int i = 0; i < this.lines.length; ++i)
				{
					graphics.drawString(this.lines[i], this.lineX[i], lineY, this.anchor);
					lineY += this.lineHeight;
				}
		}
	}

	private void layoutLines()
	{
		if (this.lines == null || this.lines.length == 0)
		{
			this.clearImage();
			return;
		}
		final int width = this.bounds.width;
		final int height = this.bounds.height;
		this.lineY = 0;
		// With no vertical flag, lines start at 0. For height 50 and 2 lines of 15, VCENTER starts
		// them at 10 and BOTTOM at 20.
		if ((this.alignment & Graphics.TOP) > 0)
		{
			this.lineY = 0;
		}
		else if ((this.alignment & Graphics.BOTTOM) > 0)
		{
			this.lineY = height - this.lines.length * this.lineHeight;
		}
		else if ((this.alignment & Graphics.VCENTER) > 0)
		{
			this.lineY = (height - this.lines.length * this.lineHeight) / 2;
		}
		// The anchor always keeps the top value 16 and adds RIGHT, or else LEFT.
		this.anchor = 16;
		if ((this.alignment & Graphics.RIGHT) > 0)
		{
			this.anchor |= Graphics.RIGHT;
		}
		else
		{
			this.anchor |= Graphics.LEFT;
		}
		this.lineX = new int[this.lineWidths.length];
		for (int i = 0; i < this.lines.length; ++i)
		{
			// HCENTER offsets each line by half the free space, e.g. width 100 and a 60-pixel line
			// give 20. RIGHT anchors lines at the right edge, and with no horizontal flag x stays
			// 0.
			if ((this.alignment & Graphics.HCENTER) > 0)
			{
				this.lineX[i] = (width - this.lineWidths[i]) / 2;
			}
			else if ((this.alignment & Graphics.LEFT) > 0)
			{
				this.lineX[i] = 0;
			}
			else if ((this.alignment & Graphics.RIGHT) > 0)
			{
				this.lineX[i] = width;
			}
		}
		this.clearImage();
	}

}

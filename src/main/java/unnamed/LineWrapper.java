/*
 * Holds text in a character buffer and cuts lines at caller-given absolute positions. Each line is
 * stored in a growing array or, when a listener is set, passed to it with a running index. buffer
 * holds the text from bufferStart on, consumed marks the first character not yet emitted, and
 * length counts the valid characters.
 */
package unnamed;

import java.io.Reader;

import javax.microedition.lcdui.Font;

public final class LineWrapper
{
	private String leftover;
	
	public final Reader reader;
	public final Font font;
	public final int width;
	
	public char[] buffer;
	private int bufferStart;
	public int length;
	public int consumed;
	private int markPos;
	
	public int breakAt;
	public int lineCount;
	public String[] lines;
	public int wordCount;
	
	public int lineOffset;
	
	public int startX;
	public int endX;
	public int maxLen;
	
	public PageListener listener;
	
	public LineWrapper(int maxWidth, Reader reader, Font font, PageListener listener)
	{
		super();
		
		bufferStart = 0;
		length = -1;
		consumed = 0;
		breakAt = 0;
		wordCount = 0;
		lineOffset = 0;
		
		this.listener = listener;
		width = maxWidth;
		leftover = null;
		this.reader = reader;
		this.font = font;
		
		markPos = -1;
		
		// Lines go to exactly one sink: this array, or the listener.
		if (this.listener == null) lines = new String[20];
		else lines = null;
		
		// Capacity is four times the number of 'W' glyphs that fit the width: 240 pixels at 8
		// pixels per W gives 120 characters.
		buffer = new char[(int) ((double) maxWidth / ((double) font.charWidth('W')) * 4.0f)];
		length = 0;
	}
	
	public final void breakLine() { emitLine(breakAt); }
	
	public final void emitLine(int lineEnd)
	{
		String line;
		
		int len;
		int offset;
		
		len = lineEnd - consumed;
		offset = consumed - bufferStart;
		
		line = new String(buffer, offset, len);
		
		// Example: with consumed 0, bufferStart 0, length 30 and lineEnd 12, the line takes
		// characters 0 to 11 and the last 18 move to the front. bufferStart and consumed then
		// become 12, and length becomes 18.
		System.arraycopy(buffer, len + offset, buffer, 0, length - len - offset);
		
		bufferStart = lineEnd;
		length -= len + offset;
		consumed = lineEnd;
		
		if (listener == null)
		{
			int index = lineCount++;
			// grow the line array by 10 entries when full
			if (index >= lines.length)
			{
				String[] grown = new String[lines.length + 10];
				System.arraycopy(lines, 0, grown, 0, lines.length);
				lines = grown;
			}
			lines[index] = line;
		}
		else listener.onPage(lineCount++, line);
		
		wordCount = 0;
		lineOffset = 0;
	}
}

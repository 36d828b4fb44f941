/*
 * Shows text as a scrolling list of TextBlock rows, one per wrapped line, held in an ItemList2
 * model whose row height is the font height. Text given to a constructor is wrapped at once with
 * wrapText. Text from a Reader is read by run on its own thread, which hands this item to a
 * LineWrapper as it scans each character. onPage, the PageListener callback, appends one row per
 * line and notifies the owner on every fourth page, and flush notifies once at the end. onEvent
 * clears the fields that onPage needs, after which late pages are ignored. run always closes and
 * releases the reader.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

import javax.microedition.lcdui.Font;

public final class StreamTextItem extends ItemList implements Runnable, PageListener {
    /**
     * Row model shown by the list; set to null by onEvent so a streaming thread stops adding rows.
     */
    private ItemList2 lines;
    private Font font;
    private int anchor;
    /**
     * Wrap width in pixels; it equals the width passed to the constructor.
     */
    private int maxWidth;
    private AnimationListener listener;
    private Reader reader;
    private int indent;

    /**
     * Shows the given text and, if a reader is given, streams the rest in on a background thread.
     */
    public StreamTextItem(Reader reader, String str, int i, Font font, int j, int k, AnimationListener animationListener, int l) {
        super(2, animationListener);
        // The same width j is both the item width and the wrap width, so lines exactly fill the
        // item.
        this.resize(j, k);
        this.listener = animationListener;
        this.font = font;
        this.indent = l;
        this.reader = reader;
        this.anchor = i;
        this.maxWidth = j;
        this.lines = new ItemList2(font.getHeight(), 0);
        this.setModel(this.lines);
        this.setFixedStep(true, 3);
        this.interactive = true;
        this.wrapAround = false;
        // A null str starts the list empty, leaving all the content to the reader.
        if (str != null) {
            String[] wrapped = GraphicsUtils.wrapText(str, font, j, 0);
            int n = 0;
            while (n < wrapped.length) {
                String line = wrapped[n];
                font.getHeight();
                this.addLine(i, font, line, j, l);
                ++n;
            }
        }
        // The thread starts last, after every field run and onPage read has been assigned;
        // Thread.start makes those writes visible to the new thread.
        if (reader != null) {
            new Thread(this).start();
        }
    }

    /**
     * This form takes no reader and stores neither font nor listener, so any onPage call on it
     * returns without adding a row.
     */
    public StreamTextItem(int i, Font font, String str, int j, int k, AnimationListener animationListener, int l) {
        super(2, animationListener);
        this.resize(j, k);
        String[] wrapped = GraphicsUtils.wrapText(str, font, j, 0);
        this.lines = new ItemList2(font.getHeight(), 0);
        int n = 0;
        while (n < wrapped.length) {
            String line = wrapped[n];
            font.getHeight();
            this.addLine(i, font, line, j, l);
            ++n;
        }
        this.setModel(this.lines);
        this.setFixedStep(true, 3);
        this.interactive = true;
        this.wrapAround = false;
    }

    private void addLine(int anchor, Font font, String text, int width, int indent) {
        // Each row is one font height tall and keeps the item's anchor and indent.
        TextBlock textBlock = new TextBlock(anchor, font, text, width, font.getHeight(), indent);
        this.lines.addItem(textBlock);
    }

    public final void onPage(int n, String string) {
        // Fields are copied to locals before the null check, because onEvent on another thread may
        // clear them at any moment.
        int j = this.anchor;
        Font lineFont = this.font;
        ItemList2 list = this.lines;
        AnimationListener owner = this.listener;
        if (lineFont == null || list == null) {
            return;
        }
        int width = this.maxWidth;
        lineFont.getHeight();
        list.addItem(new TextBlock(j, lineFont, string, width, lineFont.getHeight(), this.indent));
        // Repaints are batched: pages 0, 4, 8 and so on notify the owner, while pages 1 to 3 do
        // not.
        if (n % 4 == 0 && owner != null) {
            owner.notifyOwner();
        }
    }

    public final void flush() {
        AnimationListener owner = this.listener;
        // Sent after streaming ends, so rows added since the last multiple of four are shown.
        if (owner != null) {
            owner.notifyOwner();
        }
    }

    public final void onEvent() {
        super.onEvent();
        // With lines or font null, any later onPage from the reading thread returns at once.
        this.lines = null;
        this.font = null;
        this.listener = null;
    }

    /**
     * Reads the text from the reader and breaks it into lines of at most maxWidth pixels.
     */
    public final void run() {
        try {
            Reader reader = this.reader;
            Font font = this.font;
            int j = this.maxWidth;
            LineWrapper wrapper = new LineWrapper(j, reader, font, this);
            int lastCr = -1;
            while (true) {
                int n;
                if ((n = wrapper.reader.read()) != -1) {
                    wrapper.buffer[wrapper.length++] = (char) n;
                }
                if (n == -1) {
                    break;
                }
                // Printable character other than '-': it extends the current word.
                if (n >= 33 && n != 45) {
                    // Adds the character's pixel width to the running width.
                    wrapper.wordCount += wrapper.font.charWidth((char) n);
                    // Overflow with no break point recorded (lineOffset 0) breaks the line in the
                    // middle of the word.
                    if (wrapper.wordCount > wrapper.width) {
                        if (wrapper.lineOffset == 0) {
                            if (wrapper.wordCount == wrapper.width) {
                                wrapper.emitLine(wrapper.breakAt + 1);
                            } else {
                                wrapper.breakLine();
                            }
                        } else {
                            // Case 1 breaks at the recorded whitespace and carries the width of
                            // the text after it. For example, with maxLen 60, a 4-pixel space and
                            // a running width of 110, the new line starts at 110 - 60 - 4 = 46,
                            // and consumed++ drops the space.
                            switch (wrapper.lineOffset) {
                                case 1: {
                                    int wordWidth = wrapper.wordCount;
                                    wrapper.emitLine(wrapper.startX);
                                    wrapper.wordCount = wordWidth - wrapper.maxLen - wrapper.endX;
                                    wrapper.consumed++;
                                    break;
                                }
                                // Case 2 breaks just after the recorded hyphen. maxLen already
                                // includes the hyphen's width, so a running width of 105 with
                                // maxLen 70 carries 35 to the new line.
                                case 2: {
                                    int wordWidth = wrapper.wordCount;
                                    wrapper.emitLine(wrapper.startX + 1);
                                    wrapper.wordCount = wordWidth - wrapper.maxLen;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The break point is used up, so a further overflow before the next
                            // space or hyphen splits the word.
                            wrapper.lineOffset = 0;
                        }
                    }
                    wrapper.breakAt++;
                    continue;
                }
                switch (n) {
                    // An LF directly after a CR finds lastCr equal to breakAt and adds no second
                    // break. For example, a CR seen at breakAt 5 sets lastCr to 6, and the LF that
                    // follows is read at 6.
                    case 10: {
                        if (lastCr != wrapper.breakAt) {
                            wrapper.breakLine();
                        }
                        wrapper.consumed++;
                        wrapper.breakAt++;
                        continue;
                    }
                    case 13: {
                        wrapper.breakLine();
                        wrapper.consumed++;
                        wrapper.breakAt++;
                        lastCr = wrapper.breakAt;
                        continue;
                    }
                    case 45: {
                        // Marks a break point just after this hyphen. If the hyphen itself does
                        // not fit, the line breaks first and the hyphen's width starts the new
                        // line.
                        wrapper.lineOffset = 2;
                        wrapper.startX = wrapper.breakAt;
                        int charWidth = wrapper.font.charWidth((char) n);
                        if (wrapper.wordCount + charWidth > wrapper.width) {
                            wrapper.breakLine();
                            wrapper.wordCount += charWidth;
                        } else {
                            wrapper.wordCount += charWidth;
                            wrapper.maxLen = wrapper.wordCount;
                        }
                        wrapper.breakAt++;
                        continue;
                    }
                    default:
                        // Any other character below 33, such as a space or tab, becomes the break
                        // point; maxLen keeps the width before it and endX its own width.
                        wrapper.lineOffset = 1;
                        wrapper.maxLen = wrapper.wordCount;
                        wrapper.startX = wrapper.breakAt;
                        wrapper.endX = wrapper.font.charWidth((char) n);
                        // Whitespace that would overflow ends the line and is consumed. Whitespace
                        // at the very start of a line (breakAt equals consumed) is consumed
                        // without adding width, so lines never begin with it.
                        if (wrapper.wordCount + wrapper.endX > wrapper.width) {
                            wrapper.breakLine();
                            wrapper.consumed++;
                        } else if (wrapper.breakAt == wrapper.consumed) {
                            wrapper.startX++;
                            wrapper.consumed++;
                        } else {
                            wrapper.wordCount += wrapper.endX;
                        }
                        wrapper.breakAt++;
                        continue;
                }
            }
            // Characters read since the last break still form one final line.
            if (wrapper.breakAt > wrapper.consumed) {
                wrapper.breakLine();
            }
            if (wrapper.listener != null) {
                wrapper.listener.flush();
            }
            if (wrapper.lines == null) {
                return;
            }
            if (wrapper.lineCount == 0) {
                String[] empty = new String[1];
                empty[0] = "";
                return;
            }
            String[] stringArray = new String[wrapper.lineCount];
            System.arraycopy(wrapper.lines, 0, stringArray, 0, wrapper.lineCount);
            return;
        }
        catch (IOException iOException) {
            // Lines already added remain; the finally closes and releases the reader.
            return;
        }
        finally {
            // Runs on normal end, on IOException and on any other exception, so the reader is
            // always closed and the field released.
            Reader reader = this.reader;
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception exception) {
                // Ignore failures while closing.
            }
            this.reader = null;
        }
    }
}

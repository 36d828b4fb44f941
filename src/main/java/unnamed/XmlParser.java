package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * A streaming, SAX-style XML parser that throws events as the XML is
 * read, and can be told to stop once a given closing tag has been found.
 *
 *
 * <h1>Syntax support.</h1>
 *
 * The parser supports the following features:
 *     <ul><li>Entity references: &amp;amp;, &amp;quot;, &amp;apos;,
 *           &amp;gt;, &amp;lt;, &amp;#6; and &amp;#x6; are supported.
 *         <li>Comments.
 *     </ul>
 *
 */
public final class XmlParser {

    /**
     * Recognized entity names.
     */
    private final static String[] ENTITY_NAMES =
            { "amp", "quot", "apos", "gt", "lt" };

    /**
     * Corresponding characters to the entity names.
     */
    private final static char[] ENTITY_CHARS =
            new char[] { '&', '\"', '\'', '>', '<' };

    /**
     * Text buffer.
     */
    private char[] buffer;

    /**
     * Position in <i>buffer</i>.
     */
    private int bufferPos = 0;

    /**
     * Used internally for building tag names / attributes.
     */
    private StringBuffer textBuf = new StringBuffer(50);

    /**
     * Used internally for building entity objects.
     */
    private StringBuffer entityBuf = new StringBuffer(6);

    /**
     * Current parser state: -1 outside a tag, 0 opening tag, 1 empty
     * element tag, 2 closing tag, 3 processing instruction.
     */
    private int state = -1;

    /**
     * Tag names for currently opening tag.
     */
    private String tagName = null;

    /**
     * Attribute collection.
     */
    private final AttributesImpl attributes = new AttributesImpl(1);

    /**
     * Content handler to throw events to.
     */
    private XmlContentHandler handler;

    /**
     * Name of current attribute being scanned.
     */
    private String attrName = null;

    /**
     * If a tag name has been provided for the parser to stop at, this field
     * will be set to that name. If not set to null.
     */
    private String stopTag = null;

    /**
     * Set to true as soon as the closing tag named by <i>stopTag</i> has
     * been found.
     */
    private boolean stopped = false;

    /**
     * Lock object.
     */
    private Object lock = new Object();

    /**
     * Set to true when parsing has ended.
     */
    private boolean finished = false;

    /**
     * Text is buffered in chunks of 512 characters. A full buffer is delivered to characters()
     * before more text is read.
     */
    public XmlParser() {
        this(512);
    }

    private XmlParser(final int bufferSize) {
        this.buffer = new char[512];
    }

    /**
     * Sets a tag name at which to stop parsing, leaving the input in its
     * current state.
     *
     * @param tag
     *            the tag to stop at.
     */
    public final void endElement(final String tag) {
        // Matched by checkStop against the raw closing tag name, prefix included. Null means parse
        // to the end of the stream.
        this.stopTag = tag;
    }

    /**
     * Blocks until parse() has finished or timeout milliseconds pass. Returns at once if already
     * finished; finished stays true from an earlier run until the next parse() starts. A timeout
     * of 0 waits without limit, as Object.wait does. An interrupt ends the wait without an
     * exception.
     */
    public final void waitForFinish(final long timeout) {
        synchronized (this.lock) {
            if(!this.finished) {
                try {
                    this.lock.wait(timeout);
                }
                catch (final InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Marks parsing as finished and wakes up all threads waiting for it.
     */
    private void startDocument() {
        // Runs from parse's finally block, so waiters wake on a normal stop and on failure alike.
        synchronized (this.lock) {
            this.finished = true;
            this.lock.notifyAll();
        }
    }

    /**
     * Main parse loop. The parser will run and throw events to 'handler'
     * out of the thread that runs this method.
     *
     * @param reader
     *            the UTF-8 input stream.
     * @param handler
     *            the content handler to throw events to.
     */
    public final void parse(final Reader reader,
                            final XmlContentHandler handler) {
        // Runs on the caller's thread until the stop tag closes or the stream ends. Reaching end
        // of stream without the stop tag ends with IOException, including when no stop tag was
        // set. Any exception, checked or not, is rethrown unchanged through sneakyThrow.
        try {
            // Reset so that a waiter arriving after this point blocks until this run ends.
            this.finished = false;
            this.stopped = false;
            this.handler = handler;
            try {
                int ch = reader.read();
                do {
                    // Text is collected only while state is 0, right after an opening tag. Text
                    // after a closing tag, empty tag or processing instruction is skipped one
                    // character at a time.
                    if (ch == '<') {
                        // The returned character is dropped. For a complete tag it is the closing
                        // '>', which is already consumed.
                        this.readLCTag(ch,
                                       reader,
                                       this.attributes,
                                       this.state);
                        // Drops a buffer grown past 300 chars by a long name or value, so one
                        // large tag does not keep a large buffer alive.
                        if (this.textBuf.capacity() > 300) {
                            this.textBuf = new StringBuffer(50);
                        }
                    }
                    else if (ch != -1 && this.state == 0) {
                        // the character ending the text is handled next
                        ch = this.readText(ch, reader);
                        continue;
                    }
                    // Once stopped, nothing more is read, which leaves the reader just past the
                    // stop tag's '>'.
                    if (!this.stopped) {
                        ch = reader.read();
                    }
                    else {
                        ch = -1;
                    }
                } while (ch != -1 && !this.stopped);
                if (!this.stopped && ch == -1) {
                    throw new IOException("End of stream");
                }
            }
            finally {
                // The handler hears startDocument before the private startDocument releases the
                // waiters.
                this.handler.startDocument();
                this.startDocument();
            }
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Check if we've found the end of the tag to skip to, and if so set
     * <i>stopped</i> to true.
     *
     * @param tag
     *            name of closing tag.
     */
    private final void checkStop(final String tag) {
        // This is an exact, case-sensitive match, and the name still carries any namespace prefix.
        if (this.stopTag != null && this.stopTag.equals(tag)) {
            this.stopped = true;
        }
    }

    /**
     * Parse character data. Terminated by next another '<' character.
     *
     * @param ch
     *            the current character.
     * @param reader
     *            the XML stream.
     * @return the last character read from the stream.
     * @throws IOException
     * @throws XmlParseException
     */
    private final int readText(int ch, final Reader reader)
        throws IOException, XmlParseException {

        // Returns '<' when the text ends at a tag, or -1 at end of stream. Text left in the buffer
        // is delivered later by endDocument.
        do {
            if (ch == '<') {
                break;
            }
            else if (ch == '&') {
                // The decoded character is stored in place of the whole entity, e.g. "&lt;" stores
                // '<'.
                ch = this.readEntity(reader);
            }
            this.buffer[bufferPos++] = (char) ch;
            if (bufferPos == this.buffer.length) {
                // buffer is full, throw an event and start back at
                // position zero
                this.endDocument();
            }
        } while ((ch = reader.read()) != -1);

        return ch;
    }

    /**
     * Throw all outstanding characters to the content handler.
     *
     * @throws XmlParseException
     */
    private final void endDocument() throws XmlParseException {
        // Nothing is sent when the buffer is empty, so callers may flush at any time.
        if (bufferPos > 0) {
            this.handler.characters(this.buffer, 0, bufferPos);
            bufferPos = 0;
        }
    }

    /**
     * Read in an element name. Terminated by any of space, tab, \r, \n, >,
     * /, or ?
     *
     * @param ch
     *            first character.
     * @param reader
     *            the XML stream.
     * @return the last character read.
     * @throws IOException
     */
    private final int readName(int ch, final Reader reader)
        throws IOException {

        // Returns -1 if the stream ends mid-name, leaving tagName unchanged. '/' and '?' end a
        // name, so "<a/>" gives "a".
        this.textBuf.setLength(0);
        while (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n'
                && ch != '>' && ch != '/' && ch != '?') {
            this.textBuf.append((char) ch);
            if ((ch = reader.read()) == -1) {
                return ch;
            }
        }
        this.tagName = this.textBuf.toString();
        return ch;
    }

    /**
     * Read in attribute values. Terminated when a '>', '/' or '?' character
     * is located.
     *
     * @param ch
     *            first character.
     * @param reader
     *            the XML stream.
     * @return the last character read.
     * @throws IOException
     */
    private final int readAttributes(int ch, final Reader reader)
        throws IOException {

        // Each attribute is added as name and value once the quote matching its opening quote is
        // read. The other kind of quote is kept literally, e.g. a='x"y' gives x"y. Returns the
        // first character after the last value, or -1 at end of stream.
        while (ch != '/' && ch != '>' && ch != '?') {
            this.attrName = null;
            this.textBuf.setLength(0); // new token
            attribute: while (true) {
                // Skip all whitespaces.
                if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                    // A name with no '=' before '>' is not added as an attribute.
                    if (ch == '>' || ch == '/') {
                        break;
                    }
                    if (ch == '=') {
                        this.attrName = this.textBuf.toString();
                        this.textBuf.setLength(0);
                        // term stays 0 until the opening quote is seen, and then holds that quote.
                        char term = 0; // expected terminator char
                        boolean done = false;
                        if ((ch = reader.read()) == -1) {
                            break;
                        }
                        // skip up to the opening quote
                        do {
                            // Characters between '=' and the opening quote are skipped.
                            if ((ch == '\'') || (ch == '\"')) {
                                do {
                                    // done is tested on the character after the closing quote,
                                    // which stays in ch for the outer loop.
                                    if (done) {
                                        break attribute;
                                    }
                                    if ((ch != '\'') && (ch != '\"')) {
                                        // tabs and line breaks are dropped
                                        if ((ch != '\t') && (ch != '\r')
                                            && (ch != '\n')) {
                                            // An unescaped '>' inside a value ends parsing with
                                            // IOException.
                                            if (ch == '>') {
                                                throw new IOException();
                                            }
                                            if (ch == '&') {
                                                this.textBuf.append(
                                                    (char) this.readEntity(reader));
                                            }
                                            else {
                                                this.textBuf.append((char) ch);
                                            }
                                        }
                                    }
                                    else if (term != 0) {
                                        if (ch == term) {
                                            this.attributes.addAttribute(this.attrName,
                                                                         this.textBuf.toString());
                                            done = true;
                                        }
                                        else {
                                            this.textBuf.append((char) ch);
                                        }
                                    }
                                    else {
                                        term = (char) ch;
                                    }
                                } while ((ch = reader.read()) != -1);
                                break attribute;
                            }
                        } while ((ch = reader.read()) != -1);
                        break;
                    }
                    this.textBuf.append((char) ch);
                }
                if ((ch = reader.read()) == -1) {
                    break;
                }
            }
            if (ch == -1) {
                return ch;
            }
        }
        return ch;
    }

    /**
     * Read in entities. Starts after initial '&' and terminated by ';'.
     *
     * @param reader
     *            the XML stream.
     * @return the character represented by the entity.
     * @throws IOException
     */
    private final int readEntity(final Reader reader) throws IOException {
        // Reads through ';' and returns the decoded character. The text between '&' and ';' must
        // be 1 to 6 characters; empty or longer text gives IOException. At end of stream read()
        // returns -1, which is appended as a character until the length check fails. Example:
        // "&#x41;" leaves "#x41", parsed as hex 41 = 65; "&#65;" also gives 65.
        this.entityBuf.setLength(0);
        int ch;
        while ((ch = reader.read()) != ';') {
            this.entityBuf.append((char) ch);
            if (this.entityBuf.length() > 6) { // no entity that long
                throw new IOException();
            }
        }
        if (this.entityBuf.length() == 0) {
            throw new IOException(); // '&;'??
        }
        // Numeric character reference.
        if (this.entityBuf.charAt(0) == '#') {
            int offset = 1;
            int base = 10;
            // Only a lowercase 'x' marks a hex reference.
            if (this.entityBuf.charAt(1) == 'x') {
                offset = 2;
                base = 16;
            }
            try {
                return Integer.parseInt(this.entityBuf.toString().substring(offset),
                                        base);
            } catch (NumberFormatException e) {
                throw new IOException();
            }
        }
        else {
            final String ent = this.entityBuf.toString();
            // Names match case-insensitively, so "&AMP;" also gives '&'.
            for (int x = 0; x < ENTITY_NAMES.length; x++) {
                if (ENTITY_NAMES[x].equalsIgnoreCase(ent)) {
                    return ENTITY_CHARS[x];
                }
            }
            throw new IOException(); // unknown entity.
        }
    }

    /**
     * Process a tag. This method is called when the tag-opening '<' has
     * been found, and returns when the tag ends.
     *
     * @param ch
     *            a character, most likely '<'.
     * @param reader
     *            the raw character input stream.
     * @param attrs
     *            collection of attributes that may be found in the tag.
     * @param state
     *            the parser state before the tag.
     * @return the last character read from the stream.
     * @throws IOException
     * @throws XmlParseException
     */
    private final int readLCTag(int ch, final Reader reader,
                                 final AttributesImpl attrs, final int state)
        throws IOException, XmlParseException {

        // Drives the tag states. '<' sets 0; '/' right after '<' sets 2; '?' right after '<' sets
        // 3; '/' just before '>' sets 1. last holds the previous character so that these apply
        // only in those positions. The state parameter is the state before the tag and is restored
        // after a comment.
        int last = 0;
        // Attributes and tag name belong to one tag. Clearing them here keeps earlier values out
        // of this tag's events.
        attrs.clear();
        this.state = -1;
        this.tagName = null;
        while (true) {
            if (ch == '<') {
                this.state = 0;
                last = ch;
                ch = reader.read();
            }
            else if (ch == '?') {
                if (last == '<') {
                    this.state = 3;
                }
                last = ch;
                ch = reader.read();
            }
            else if (ch == '/') {
                if (last == '<') {
                    // Pending text is delivered before endElement, so characters arrive inside
                    // their element.
                    this.endDocument();
                    this.state = 2;
                }
                last = ch;
                ch = reader.read();
            }
            else if (ch == '>') {
                if (last == '/') {
                    this.state = 1;
                }
                // A processing instruction is reported only as endDocument, with no name or
                // attributes.
                if (this.state == 0) {
                    this.handler.startElement(this.tagName, attrs);
                }
                else if (this.state == 3) {
                    this.handler.endDocument();
                }
                else if (this.state == 1) {
                    // An empty element gets both start and end events and can also be the stop
                    // tag.
                    this.handler.startElement(this.tagName, attrs);
                    this.handler.endElement(this.tagName);
                    this.checkStop(this.tagName);
                }
                else if (this.state == 2) {
                    this.handler.endElement(this.tagName);
                    this.checkStop(this.tagName);
                }
                break;
            }
            else if (ch == '!') {
                if (last == '<') {
                    // only comments are supported here
                    attrs.clear();
                    this.state = -1;
                    this.tagName = null;
                    // Only "<!--" is accepted. DOCTYPE, CDATA and other "<!" forms fail with
                    // IOException.
                    if ((ch = reader.read()) != '-') {
                        throw new IOException();
                    }
                    if ((ch = reader.read()) != '-') {
                        throw new IOException();
                    }
                    // the comment ends with "-->"
                    while ((ch = reader.read()) != -1) {
                        if (ch == '-') {
                            ch = reader.read();
                            if (ch != '-') {
                                continue;
                            }
                            ch = reader.read();
                            if (ch != '>') {
                                continue;
                            }
                            break;
                        }
                    }
                    // Restores the earlier state so that a comment does not change whether the
                    // text after it is collected.
                    this.state = state;
                    break;
                }
                last = ch;
                ch = reader.read();
            }
            else if (this.state == -1) {
                // not inside a tag, skip the character
                last = ch;
                ch = reader.read();
            }
            else {
                // Text not yet delivered reaches characters() before the tag's own events.
                this.endDocument();
                if (this.tagName == null) {
                    //read in the tag
                    ch = this.readName(ch, reader);
                }
                else {
                    //tag has been set. read attributes.
                    ch = this.readAttributes(ch, reader);
                }
                if (ch != -1) {
                    // the character that ended the name or attributes is
                    // handled on the next pass
                    last = 0;
                }
                else {
                    last = ch;
                    ch = reader.read();
                }
            }
            if (ch == -1) {
                break;
            }
        }
        return ch;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            final Throwable thrown) throws T {
        // The cast is to the erased type T, so no check runs, and any Throwable, checked or not,
        // propagates undeclared. The method never returns; callers write throw sneakyThrow(t) so
        // the compiler sees the path end.
        throw (T) thrown;
    }
}

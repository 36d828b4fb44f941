/*
 * Bridges XmlParser to an XmlEventHandler: bytes pass through a 512-byte PrefetchInputStream and a
 * UTF-8 reader into the parser, whose callbacks arrive here on the thread that called parse.
 * Element names lose any prefix, and a stack of open names supplies the depth given to the target,
 * so an element's start and end report the same depth. resetStack and pushRoot reset or seed that
 * depth.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Passes XmlParser events on to an XmlEventHandler, keeping track of the
 * element depth.
 *
 */
public final class XmlStreamHandler implements XmlContentHandler {

    /**
     * Target handler to translate events to.
     */
    private XmlEventHandler target;

    /**
     * Reader to draw input from.
     */
    private Reader reader;

    /**
     * The internal XML parser instance.
     */
    private XmlParser parser;

    /**
     * Stack of element names.
     */
    private Stack elementStack = new Stack();

    private boolean closed = false;

    /**
     * Lock object for syncrhonization.
     */
    private Object lock = new Object();

    public XmlStreamHandler(final InputStream inputStream,
                            final XmlEventHandler target) {

        // Either argument null gives IllegalArgumentException.
        if ((inputStream != null) && (target != null)) {
            this.target = target;
            try {
                final PrefetchInputStream prefetch =
                        new PrefetchInputStream(inputStream, 512);
                this.reader = new InputStreamReader(prefetch, "UTF-8");
            }
            catch (final IOException e) {
                throw sneakyThrow(e);
            }
            this.parser = new XmlParser();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Tells the parser to stop after the given closing tag.
     *
     * @param tag
     *            the tag name to stop at.
     */
    public final void setStopTag(final String tag) {
        if (this.parser != null) {
            this.parser.endElement(tag);
        }
    }

    public final void waitForFinish(final long timeout) {
        if (this.parser != null) {
            this.parser.waitForFinish(timeout);
        }
    }

    /**
     * Acquires and releases the lock with an empty block, so each callback waits here while
     * another thread holds that lock.
     */
    private void syncLock() {
        synchronized (this.lock) {
        }
    }

    /**
     * Keeps the text after the first colon: "stream:features" becomes "features"; names without a
     * colon pass unchanged.
     */
    private static String stripPrefix(final String el) {
        int idx;
        if ((idx = el.indexOf(':')) != -1) {
            return el.substring(idx + 1);
        }
        return el;
    }

    public final void parse() {
        try {
            this.parser.parse(this.reader, this);
        }
        catch (final Exception e) {
            // The parser's end-of-stream IOException, and any other IOException from the reader,
            // propagate as they are.
            if (e instanceof IOException) {
                throw sneakyThrow(e);
            }
            // any other failure reaches the caller as a ParserException
            throw sneakyThrow(new ParserException((short) 0));
        }
    }

    public final void endDocument() throws XmlParseException {
        this.syncLock();
    }

    public final void startElement(String tagName,
                                   final Attributes attrs)
        throws XmlParseException {

        tagName = stripPrefix(tagName);
        try {
            // The attributes object handed over by the parser must also be an AttributeSource,
            // otherwise this throws ClassCastException.
            final AttributeSource as = (AttributeSource) attrs;
            // Depth is the number of open elements before this one is pushed, e.g. 0 for the first
            // element after resetStack.
            this.target.startElement(tagName, this.elementStack.size(), as);
        }
        catch (final ParserException e) {
            throw new XmlParseException(e);
        }
        synchronized (this.elementStack) {
            this.elementStack.push(tagName);
        }
        this.syncLock();
    }

    public final void characters(final char[] ch,
                                 final int start,
                                 final int length)
        throws XmlParseException {

        try {
            this.target.characters(ch, 0, length);
        }
        catch (final ParserException e) {
            throw new XmlParseException(e);
        }
        this.syncLock();
    }

    public final void endElement(String tagName)
        throws XmlParseException {

        tagName = stripPrefix(tagName);
        try {
            // Reports stack size minus one, the same depth the matching startElement reported;
            // with an empty stack this is -1.
            this.target.endElement(tagName, this.elementStack.size() - 1);
        }
        catch (final ParserException e) {
            throw new XmlParseException(e);
        }
        synchronized (this.elementStack) {
            try {
                // Popping an empty stack is ignored, so an unmatched end tag does not fail here.
                this.elementStack.pop();
            }
            catch (final EmptyStackException e) {
            }
        }
        this.syncLock();
    }

    public final void startDocument() throws XmlParseException {
        this.syncLock();
    }

    public final void resetStack() {
        synchronized (this.elementStack) {
            // Replaces the stack rather than clearing it, so the next element starts at depth 0.
            this.elementStack = new Stack();
        }
    }

    public final void pushRoot() {
        synchronized (this.elementStack) {
            // Seeds the stack with the stream tag so following top-level elements report depth 1.
            this.elementStack.push(XmppNamespaces.streamTag);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

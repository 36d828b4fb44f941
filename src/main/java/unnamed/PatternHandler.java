/*
 * Base for handlers that StanzaHandler2 routes a matching stanza to: subclasses supply a
 * StanzaPattern and receive start, text and end events, with element set to the stanza root first.
 */
package unnamed;

import java.util.Stack;

public abstract class PatternHandler implements XmlEventHandler {

    public StanzaPattern pattern;
    protected boolean enabled = true;
    public XmlElement element = null;

    public PatternHandler() {
        new Stack();
        new Stack();
    }

    public abstract StanzaPattern getPattern();

    public abstract void startElement(String name, int depth, AttributeSource attrs);

    public abstract void endElement(String name, int depth);

    public abstract void characters(char[] c, int start, int end);

    /**
     * Whether one close tag is skipped after this handler finishes.
     *
     * @return true by default
     */
    public boolean isComplete() {

        return true;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}

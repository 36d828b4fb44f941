package unnamed;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Until a handler claims a stanza, this builds XmlElement trees and hands each finished base-level
 * element to the callback. Once a handler matches an iq, events go to that handler until the name
 * stack returns to the handler's path.
 */
public final class StanzaHandler2 implements XmlEventHandler {

    private Stack elementStack = new Stack();
    private Stack nameStack = new Stack();
    /**
     * -1 means unset. The first non-stream element sets it, or beginStream sets it to 1.
     */
    private int baseDepth = -1;
    private ElementListener2 resultCallback = null;
    private XmlElement currentElement = null;
    private PatternHandler activeHandler = null;
    /**
     * A copy of the matched handler's path. When elements close, it is compared with the name
     * stack to find where the handler's subtree ends.
     */
    private Stack expectedPath = null;
    // Set if we're pending the end of the element of the active handler.
    private boolean pendingEnd = false;
    private Vector listeners = new Vector();

    public StanzaHandler2(ElementListener2 ceh) {
        this.resultCallback = ceh;
    }

    public final void addListener(PatternHandler handler) {
        if (!listeners.contains(handler)) {
            listeners.addElement(handler);
        }
    }

    public final void removeListener(PatternHandler handler) {
        listeners.removeElement(handler);
    }

    /**
     * The name is pushed before matching, but its element is pushed only later. So a pattern sees
     * the new name while the element stack holds just its ancestors. For affiliations, the element
     * stack then holds iq and pubsub.
     */
    public final void startElement(String name, int depth, AttributeSource attrs) {
        synchronized (nameStack) {
            nameStack.push(name);
        }
        // Check if we have begun receiving a stanza that matches one of
        // the registered StanzaHandlers.
        if (activeHandler == null) {
            Stack attrStack = this.elementStack;
            Stack nameStack = this.nameStack;
            AttributeSource attributes = attrs;

            PatternHandler handler = null;
            // Matching starts only once a stanza root is buffered. Element 0 is that root.
            if (attrStack.size() > 0) {
                XmlElement element = (XmlElement) attrStack.elementAt(0);
                String tag = element.getTag();

                // If it's not an iq, ignore it.
                if ("iq".equals(tag)) {

                    String iqType = element.getAttribute("type");
                    String id = element.getAttribute("id");
                    RequestCache rc = RequestCache.getInstance();
                    PendingRequest pr = rc.get(id);
                    int maxScore = 0;
                    // Send the stanza to all handlers that are registered.
                    if ("result".equals(iqType)) {

                        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {

                            PatternHandler h = (PatternHandler) e.nextElement();
                            // Handlers with the flag set only take results of pending requests.
                            if (h.isEnabled() && pr == null) {
                                continue;
                            }
                            // Make sure the handler names are fine.
                            StanzaPattern pattern = h.getPattern();
                            int score = pattern.match(nameStack, attributes, attrStack);
                            // The first full match in registration order wins.
                            if (score == -1) {
                                handler = h;
                                break;
                            } else if (score > maxScore) {
                                maxScore = score;
                            }
                        }
                    }
                    // If we didn't match the pattern in one of the registered handlers,
                    // redirect it to the stream handler.
                    if (handler == null && maxScore <= 2) {
                        handler = StreamDispatcher.getInstance().getStreamHandler();

                        // Buffered elements are replayed with the iq at depth 1. The element that
                        // triggered the handoff follows through the forward below.
                        for (int i = 0; i < attrStack.size(); i++) {

                            XmlElement e = (XmlElement) attrStack.elementAt(i);
                            handler.startElement(e.getTag(), i + 1, new AttributesImpl(e.getAttributes()));
                        }
                        // Pop elements until you get back to the iq node and let
                        // the value restart.
                        while (!((XmlElement) attrStack.peek()).getTag().equals("iq")) {

                            attrStack.pop();
                        }
                    }

                }
            }
            if (handler != null) {
                activeHandler = handler;
                // The handler can read the iq root, for example its id.
                activeHandler.element = (XmlElement) elementStack.elementAt(0);

                StanzaPattern pattern = handler.getPattern();
                Stack path = new Stack();
                // The path is copied into a Stack so it can be compared entry by entry with the
                // name stack when elements close.
                for (int i = 0; i < pattern.path.length; i++) {

                    path.push(pattern.path[i]);
                }
                expectedPath = path;
                // If set, the close tag that follows the handler's finish only pops the name
                // stack.
                pendingEnd = handler.isComplete();
            }
        }
        if (activeHandler == null) {

            // The stream element is never buffered, so stanzas below it become roots.
            if ("stream".equals(name) && depth == 0) {

                StreamOpenEvent eventType = new StreamOpenEvent();

                // Notify clients that the stream is in progress.
                attrs.getAttribute("xml:lang");
                attrs.getAttribute("to");
                attrs.getAttribute("from");
                attrs.getAttribute("id");
                attrs.getAttribute("version");
                EventDispatcher.getInstance().dispatch(eventType);
            } else {

                // Make sure the base depth is set.
                if (baseDepth == -1) {

                    baseDepth = depth;
                }
                XmlElement element = new XmlElement(name, attrs.asMap());
                this.currentElement = element;
                elementStack.push(element);
            }
        } else {
            // This also receives the start tag that caused the match, after any replay.
            activeHandler.startElement(name, depth, attrs);
        }
    }

    public final void endElement(String name, int depth) {
        if (activeHandler == null) {
            synchronized (this.nameStack) {
                this.nameStack.pop();
            }
            // A lone iq closing at depth 1 goes to the stream handler.
            if (depth == 1 && "iq".equals(name) && elementStack.size() == 1) {
                XmlElement iqElement = (XmlElement) elementStack.pop();
                PatternHandler streamHandler =
                        StreamDispatcher.getInstance().getStreamHandler();

                streamHandler.startElement("iq", 1, new AttributesImpl(iqElement.getAttributes()));
                streamHandler.endElement("iq", 1);
                currentElement = null;
                pendingEnd = false;
                return;
            }
            // If the stream is finished, then we're done.
            if ("stream".equals(name) && depth == 0) {
                return;
            }
            // Ignore one close tag after a handler has completed.
            if (pendingEnd) {
                pendingEnd = false;
                return;
            }

            // Get the top of the element stack.
            XmlElement currentElement = (XmlElement) elementStack.pop();
            // If we're finishing the base element.
            if (depth == baseDepth) {

                resultCallback.onElement(currentElement);
            } else if (depth > baseDepth) {
                // Add the current element as a child of its parent.
                XmlElement parent = (XmlElement) elementStack.peek();
                parent.addChild(currentElement);
            }
            this.currentElement = null;
        } else {
            activeHandler.endElement(name, depth);
            // Compare the deeper levels to that of the registered handler.
            Vector deepLevels = this.nameStack;
            Vector expectedLevels = this.expectedPath;
            boolean allMatch = false;

            // -- Check if all deep levels match.

            // If both levels are null, they match.
            if (deepLevels == null && expectedLevels == null) {

                allMatch = true;
            } else if (deepLevels != null && expectedLevels != null) {
                // If the size of the deeper levels of the received
                // stanza doesn't match, we won't match.
                if (deepLevels.size() == expectedLevels.size()) {

                    allMatch = true;
                    // Check all other matches.
                    for (int i = 0; i < deepLevels.size(); i++) {
                        // If there is a mismatched value, it doesn't match.
                        if (!((String) deepLevels.elementAt(i)).equals(
                                (String) expectedLevels.elementAt(i))) {

                            allMatch = false;
                            break;
                        }

                    }
                }
            }
            // If the element matches, discard reference to the handler.
            if (allMatch) {

                activeHandler = null;
                expectedPath = null;
                // Drop the stanza's root element unless this closes the stream.
                if (!"stream".equals(name)) {

                    elementStack.pop();
                }
            }
            synchronized (this.nameStack) {
                this.nameStack.pop();
            }
        }
    }

    /**
     * Clears the stacks and the base depth. The active handler, expected path and pendingEnd keep
     * their values.
     */
    public final void reset() {
        baseDepth = -1;
        synchronized (nameStack) {

            nameStack.removeAllElements();
            elementStack.removeAllElements();
        }
    }

    /**
     * With base depth 1, direct children of the stream are delivered. The stream name is pushed so
     * that patterns starting with "stream" line up.
     */
    public final void beginStream() {
        baseDepth = 1;
        synchronized (nameStack) {

            nameStack.push(XmppNamespaces.streamTag);
        }
    }

    /**
     * Text is recorded only until any element closes, because every close clears currentElement.
     * Further text is dropped until the next start tag.
     */
    public final void characters(char[] ch, int start, int length) {
        if (activeHandler == null) {
            if (currentElement != null) {

                currentElement.appendText(ch, start, length);
            }
        } else {

            activeHandler.characters(ch, start, length);
        }
    }
}

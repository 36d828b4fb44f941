/*
 * Feeds one iq stanza to element listeners by following its parse events. The first start event
 * must be an iq element, whose depth and attributes are kept. The first child's start asks
 * StreamDispatcher for listeners, using the child tag and xmlns plus the iq's type and id. Every
 * later start, text and end is forwarded until the iq's end tag at the recorded depth triggers
 * onStreamEnd. Once finished is set, all events are ignored, so reset must run before the next
 * stanza. Listener exceptions are swallowed so that one failing listener does not stop the others.
 */
package unnamed;

/**
 * This class is responsible of <iq> element handling.
 */
final class IqStreamHandler extends PatternHandler {
    private final StreamDispatcher owner;

    public IqStreamHandler(StreamDispatcher aOwner) {
        owner = aOwner;

        super.pattern = new StanzaPattern(new String[] {"stream", "iq"});
        reset();
    }

    private boolean iqStarted;
    private AttributeSource attributes;
    private ElementListener[] listeners;
    private int iqDepth;
    private boolean namespaceChecked;
    private boolean finished;

    public final void reset() {
        iqStarted = false;
        attributes = null;
        listeners = null;
        // Minus one matches no real element depth, so no end tag counts as the iq's end before an
        // iq start is seen.
        iqDepth = -1;
        namespaceChecked = false;
        finished = false;
    }

    public final StanzaPattern getPattern() {
        return super.pattern;
    }

    public final boolean isComplete() {
        // Never reports completion; the end of a stanza shows only through the finished flag and
        // onStreamEnd.
        return false;
    }

    public final void startElement(String aTag, int aDepth, AttributeSource aAtts) {
        if (finished) {
            return;
        }

        if (!iqStarted) {
            // The comparison ignores case; any other first element ends handling of this stanza.
            if ("iq".equalsIgnoreCase(aTag)) {
                iqDepth = aDepth;
                attributes = aAtts;
                iqStarted = true;
            } else {
                finished = true;
            }
            return;
        }

        if (!namespaceChecked) {
            // Listener lookup runs once, on the first child. That same child start is then
            // forwarded below, so listeners get onElement for the iq before onStartElement for the
            // child.
            namespaceChecked = true;

            String xmlns = aAtts.getAttribute("xmlns");
            dispatchToListeners(aTag, xmlns);
        }

        if (finished || listeners == null) {
            return;
        }

        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].onStartElement(aTag, aAtts);
            } catch (Exception aEx) {
                // ignore
            }
        }
    }

    public final void characters(char[] aBuffer, int aOffset, int aCount) {
        if (finished || listeners == null) {
            return;
        }

        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].onCharacters(aBuffer, aOffset, aCount);
            } catch (Exception aEx) {
                // ignore
            }
        }
    }

    public final void endElement(String tag, int depth) {
        if (finished) {
            return;
        }

        if (depth == iqDepth && "iq".equalsIgnoreCase(tag)) {
            // An iq with no child still gets a lookup, with a null tag; StreamDispatcher accepts
            // that only for result or error types.
            if (!namespaceChecked) {
                dispatchToListeners(null, null);
                if (finished) {
                    return;
                }
            }

            if (listeners != null) {
                for (int i = 0; i < listeners.length; i++) {
                    try {
                        listeners[i].onStreamEnd();
                    } catch (Exception aEx) {
                        // ignore
                    }
                }
            }

            listeners = null;
            // Everything after the iq's end is ignored until reset.
            finished = true;

            return;
        }

        if (listeners == null) {
            return;
        }

        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].onEndElement();
            } catch (Exception aEx) {
                // ignore
            }
        }
    }

    /**
     * For an iq with type get, id 7 and child query in namespace x, this looks up listeners for
     * query and x, then hands each one the iq's attributes.
     */
    private void dispatchToListeners(String aTag, String aNamespace) {
        if (attributes == null) {
            finished = true;
            return;
        }

        String type = attributes.getAttribute("type");
        String id = attributes.getAttribute("id");

        // Both attributes are required; an iq lacking either is skipped entirely.
        if (type == null || id == null) {
            finished = true;
            return;
        }

        listeners = StreamDispatcher.findListenersFor(owner, 
                aTag, aNamespace, type, id);

        if (listeners == null) {
            finished = true;
            return;
        }

        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].onElement(attributes);
            } catch (Exception aEx) {
                // ignore
            }
        }
    }
}

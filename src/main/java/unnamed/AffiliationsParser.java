package unnamed;

import java.util.Vector;

/**
 * Shared single instance for stream/iq/pubsub/affiliations results, which it delivers to listeners
 * in batches.
 */
public final class AffiliationsParser extends PatternHandler {

    private String node;
    private PubSubAffiliation[] items;
    private int count;
    private Vector listeners = new Vector();
    private static AffiliationsParser instance;

    public synchronized static AffiliationsParser getInstance() {
        if (instance == null) {
            instance = new AffiliationsParser();
        }
        return instance;
    }

    private AffiliationsParser() {
        String[] components = {"stream", "iq", "pubsub", "affiliations"};
        pattern = new StanzaPattern(components);

        // The batch size is 10. Each full array goes out with complete false and the count reset.
        // The close tag sends the remainder with complete true, so 23 entries arrive as batches of
        // 10, 10 and 3.
        items = new PubSubAffiliation[10];

        count = 0;
    }

    public final void addListener(AffiliationsListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    public final void removeListener(AffiliationsListener listener) {
        if (listener == null) {
            return;
        }
        listeners.removeElement(listener);
    }

    /**
     * Listeners receive the shared array, which later batches overwrite. Entries past count may
     * hold older items. The request id is the id of the iq being parsed.
     */
    private void notifyListeners(PubSubAffiliation[] items, int count, boolean complete) {

        for (int i = 0; i < listeners.size(); i++) {
            AffiliationsListener listener = null;
            // Synchronize to get the reference to the listener from the vector
            // but then release it for actual use.
            synchronized (listeners) {

                // The size is checked again under the lock because a listener may be removed
                // between the loop test and the lookup.
                if (i >= listeners.size()) {
                    break;
                }

                listener = (AffiliationsListener) listeners.elementAt(i);
            }

            // Notify the listener outside of the sync block.
            listener.onAffiliations(element == null ? null : element.getAttribute("id"), node, items, count, complete);
        }
    }

    public final void startElement(String name, int depth, AttributeSource attrs) {
        if ("affiliations".equals(name)) {

            node = attrs.getAttribute("node");
            count = 0;
        } else if ("affiliation".equals(name)) {

            try {
                PubSubAffiliation item = new PubSubAffiliation(attrs);
                // Add the item.
                items[count++] = item;

                if (count == items.length) {
                    notifyListeners(items, count, false);
                    count = 0;
                }

            } catch (Exception e) {
                // Ignore this particular entry.
            }
        }
    }

    public final void characters(char[] c, int start, int end) {
    }

    public final void endElement(String name, int depth) {

        if ("affiliations".equals(name)) {
            notifyListeners(items, count, true);
        }
    }

    public final StanzaPattern getPattern() {
        return pattern;
    }
}

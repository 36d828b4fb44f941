/*
 * Collects item elements of a disco#items query result into a batch of ten ItemInfo entries for
 * one DiscoListener. A query start records the node and empties the batch; a full batch is sent
 * with complete false, and the closing query sends the rest with complete true, so 25 items arrive
 * as 10, 10, then 5. Every notification nulls the batch afterwards, so listeners must copy entries
 * they keep.
 */
package unnamed;

import java.util.Hashtable;

public final class ItemsParser extends PatternHandler {

    private String node;
    private String id;
    private ItemInfo[] items;
    private int count;
    private DiscoListener listener;

    public ItemsParser(DiscoListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // Disabled, so StanzaHandler2 offers it results even when no pending request matches the
        // iq id.
        this.enabled = false;
        String[] components = {"stream", "iq", "query"};
        Hashtable atts = new Hashtable();
        atts.put("xmlns", "http://ovi.com/protocols/disco#items");
        pattern = new StanzaPattern(components, atts);

        items = new ItemInfo[10];

        count = 0;
        // Register the Disco listener.
        this.listener = listener;
    }

    private final void clearItems() {
        count = 0;
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }

    public final synchronized void startElement(String name, int depth, AttributeSource attrs) {
        // The iq root is set on element by StanzaHandler2 before events are forwarded.
        if (this.element != null) {
            id = element.getAttribute("id");
        }
        if ("query".equals(name)) {
            node = attrs.getAttribute("node");
            clearItems();
        } else if ("item".equals(name)) {

            try {
                // If construction throws, count is not advanced and the item is dropped.
                ItemInfo item = new ItemInfo(attrs);
                // Add the item.
                items[count++] = item;

                if (count == items.length) {
                    notifyListener(items, count, false);
                }
            } catch (Exception e) {
                // Ignore. Don't add it.
            }
        }
    }

    public final void characters(char[] c, int start, int end) {
    }

    public final synchronized void endElement(String name, int depth) {
        if ("query".equals(name)) {
            notifyListener(items, count, true);
        }
    }

    public final StanzaPattern getPattern() {
        return pattern;
    }

    private void notifyListener(ItemInfo[] items, int count, boolean complete) {

        try {
            listener.onItems(node, id, items, count, complete);
        } catch (Throwable t) {
        } finally {

            clearItems();
        }
    }
}

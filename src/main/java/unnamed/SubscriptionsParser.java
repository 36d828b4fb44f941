package unnamed;

/**
 * Handles subscriptions results. Its pattern also requires the iq to have an id and pubsub to
 * declare the mb namespace.
 */
public final class SubscriptionsParser extends PatternHandler {

    private String id;
    private String app;
    private String node;
    private Subscription3[] items;
    private int count;
    private DiscoListener listener;

    /**
     * Creates a new handler for subscriptions, where the listener will be
     * notified of new subscriptions after they have been parsed.
     *
     * @param listener the object to notify on new subscriptions; must not be null.
     */
    public SubscriptionsParser(DiscoListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // Disabled, so it is offered results even when no request is pending.
        this.enabled = false;
        pattern = new SubscriptionPattern();
        items = new Subscription3[10];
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
        if (this.element != null) {
            id = element.getAttribute("id");
        }
        if ("subscriptions".equals(name)) {
            // The app and node come from the subscriptions element and go out with every batch.
            app = attrs.getAttribute("mb:app");
            node = attrs.getAttribute("node");
            clearItems();
        } else if ("subscription".equals(name)) {

            try {
                Subscription3 item = new Subscription3(attrs);
                // Add the item.
                items[count++] = item;
                // A full batch of 10 goes out with complete false. The array and count are then
                // reset.
                if (count == items.length) {
                    notifyListener(items, count, false);
                }

            } catch (Exception e) {
                // Ignore, don't add it.
            }
        }
    }

    public final void characters(char[] c, int start, int end) {
    }

    public final synchronized void endElement(String name, int depth) {
        if ("subscriptions".equals(name)) {
            notifyListener(items, count, true);
        }
    }

    public final StanzaPattern getPattern() {
        return pattern;
    }

    /**
     * Listener exceptions are swallowed, and the array is emptied afterwards, so subscribers must
     * copy what they keep.
     */
    private void notifyListener(Subscription3[] subs, int count, boolean complete) {

        try {
            listener.onSubscriptions(app, node, id, subs, count, complete);
        } catch (Throwable t) {
        } finally {
            clearItems();
        }
    }
}

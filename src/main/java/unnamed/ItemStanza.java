package unnamed;

import java.util.Vector;

/**
 * An Event that contains a collection of items.
 *
 */
public final class ItemStanza extends Stanza2 {

    /**
     * Create an individual item.
     *
     * @return DiscoItem object.
     */
    public static DiscoItem createItem() {
        // Creates an item to fill in before it is passed to addItem.
        return new DiscoItem();
    }

    /**
     * Store a new item on the collection of entries.
     *
     * @param item
     *            a DiscoItem object.
     */
    public final void addItem(final DiscoItem item) {
        // The vector is created on the first add, so items stays null while no item has been
        // added. Duplicates are kept.
        if (this.items == null) {
            this.items = new Vector();
        }
        this.items.addElement(item);
    }

    /**
     * Event id 13.
     */
    public final int getEventId() {
        return 13;
    }

    /**
     * Collection of DiscoItem objects.
     */
    private Vector items = null;
}

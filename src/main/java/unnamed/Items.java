/*
 * Holds a node's items, retracts and subid; addItem creates the items vector on first use.
 */
package unnamed;

import java.util.Vector;

/**
 * XEP-0060: Publish-Subscribe
 */
public final class Items extends NamespaceMap {
    public int index = -1;

    public String node = null;
    public String subid = null;

    public Vector items = null; // Item3
    public Vector retracts = null;

    public final void addItem(Item3 i) {
        if (items == null) items = new Vector();
        items.addElement(i);
    }
}

/*
 * Holds a single Vector of items with no behaviour.
 */
package unnamed;

import java.util.Vector;

public final class ItemList3 {
    public Vector items = null;
}

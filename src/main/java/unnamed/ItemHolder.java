/*
 * Holder whose public items Vector the constructor leaves null.
 */
package unnamed;

import java.util.Vector;

public final class ItemHolder {

    public ItemHolder() {
        new Boolean(false);
        this.items = null;
    }

    /**
     * Collection of items.
     */
    public Vector items;
}

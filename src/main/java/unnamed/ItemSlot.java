/*
 * Holds one rendered cell: its image, the model index and item it shows, and a dirty flag; reset
 * detaches the item and marks the slot for redraw.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ItemSlot
{

    Image image;
    int index;
    ListItem item;
    boolean selected;
    boolean dirty;
    ItemList owner;

    public ItemSlot(final ItemList owner)
    {
        this.owner = owner;
        this.image = null;
        this.item = null;
        this.index = -1;
        this.dirty = true;
    }

    public final void reset()
    {
        this.dirty = true;
        this.index = -1;
        this.item = null;
    }

    private ItemSlot()
    {
    }

}

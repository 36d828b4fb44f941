/*
 * Lays items out as equal-width slots separated by fixed spacing along one axis, and maps
 * positions to slots and back.
 */
package unnamed;

import java.util.Vector;

public class ItemList2
{

    Vector items;
    int itemWidth;
    int spacing;

    public ListItem getItem(final int index)
    {
        return (ListItem) this.items.elementAt(index);
    }

    public int size()
    {
        return this.items.size();
    }

    /**
     * Start of a slot, e.g. width 40 and spacing 10 put index 2 at 100.
     */
    public int getOffset(final int index)
    {
        return (this.itemWidth + this.spacing) * index;
    }

    // returns -slot - 2 when the position falls into the spacing after a slot
    public int indexAt(final int position)
    {
        final int size;
        if ((size = this.items.size()) == 0)
        {
            return -1;
        }
        // With width 40, spacing 10 and 3 items, the stride is 50 and the total 140: position 45
        // lies in the gap after slot 0 and gives -2, 120 gives slot 2, and 140 or any negative
        // position gives -1.
        final int stride = this.itemWidth + this.spacing;
        final int total = stride * size - this.spacing;
        if (position >= 0 && position < total)
        {
            final int slot = position / stride;
            final int remainder = position - slot * stride;
            if (remainder >= this.itemWidth)
            {
                return -slot - 2;
            }
            return slot;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Trailing spacing is not counted; an empty list yields -spacing.
     */
    public int totalSize()
    {
        return this.items.size() * (this.spacing + this.itemWidth) - this.spacing;
    }

    public ItemList2(final int itemWidth, final int spacing)
    {
        this.spacing = spacing;
        this.itemWidth = itemWidth;
        this.items = new Vector();
    }

    public void addItem(final ListItem listItem)
    {
        // Added items start hidden, so HitTester treats them as no hit until they are painted.
        listItem.setVisible(false);
        this.items.addElement(listItem);
    }

    public void removeItem(final int index)
    {
        this.items.removeElementAt(index);
    }

    public void clear()
    {
        this.items.removeAllElements();
    }

    public ItemList2()
    {
    }

}

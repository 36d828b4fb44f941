/*
 * Maps a point in an ItemList to the item under it and to the point's position inside that item,
 * and routes key events to a handler. hitTest fills row, column, index, item and found; dispatch
 * then uses index and item.
 */
package unnamed;

public class HitTester
{

    int row;
    int column;
    int index;
    ListItem item;
    boolean found;
    boolean fromFallback;
    Object data;
    ActionHandler handler;
    boolean valid;
    private ItemList owner;

    private HitTester(final ItemList owner, final byte b)
    {
        this.owner = owner;
        this.reset();
    }

    HitTester(final ItemList owner)
    {
        this(owner, (byte) 0);
    }

    public HitTester()
    {
    }

    void reset()
    {
        this.found = false;
        this.item = null;
        this.index = -1;
        this.row = -1;
        this.column = -1;
        this.data = null;
        this.valid = true;
        this.fromFallback = false;
        this.handler = null;
    }

    boolean hitTest(int ownerX, int ownerY, final KeyEvent keyEvent)
    {
        int rem;
        if (!this.valid)
        {
            this.reset();
        }
        // Coordinates equal to the event's own position are treated as screen-level and shifted
        // into the owner's space by its accumulated offset.
        if (ownerX == keyEvent.x() && ownerY == keyEvent.y())
        {
            ownerX -= GraphicsUtils.accumulatedX(this.owner);
            ownerY -= GraphicsUtils.accumulatedY(this.owner);
        }
        final int offset = this.owner.computeOffset(ownerX, ownerY);
        // With this flag set the content wraps, so offsets fold into 0..size-1: size 300 turns 350
        // into 50 and -50 into 250. With size 0 a negative offset stays as it is.
        if (ItemList.isEmptyFlag(this.owner))
        {
            final int size = ItemList.contentSizeOf(this.owner);
            if (offset >= size && size > 0)
            {
                rem = offset % size;
            }
            else
            {
                rem = offset;
                if (offset < 0)
                {
                    rem = size > 0 ? (offset % size + size) % size : offset + size;
                }
            }
        }
        else
        {
            rem = offset;
        }
        this.index = ItemList.getModel(this.owner).indexAt(rem);
        // For event type 1 a miss is retried through indexAtOffset, and fromFallback records that.
        if (this.index < 0 && keyEvent.getType() == 1)
        {
            this.fromFallback = true;
            this.index = ItemList.indexAtOffset(this.owner, rem, 0);
        }
        if (this.index >= 0)
        {
            this.item = ItemList.getModel(this.owner).getItem(this.index);
            int offset2 = 0;
            // A hidden item clears all results and counts as no hit.
            if (!this.item.isVisible())
            {
                this.reset();
                return false;
            }
            // When not scrolling, the cross-axis offset stays 0; otherwise itemOffsetFor must
            // return a non-negative offset.
            if (ItemList.isNotScrolling(this.owner) || (offset2 = ItemList.itemOffsetFor(this.owner, ownerX, ownerY, this.index, null)) >= 0)
            {
                this.row = 0;
                this.column = 0;
                final int offset3 = ItemList.getModel(this.owner).getOffset(this.index);
                // The main-axis coordinate is the distance from the item's start, e.g. rem 120
                // with the item starting at 100 gives 20.
                if (ItemList.isVerticalOf(this.owner))
                {
                    this.row = rem - offset3;
                    this.column = offset2;
                }
                else
                {
                    this.column = rem - offset3;
                    this.row = offset2;
                }
                this.found = true;
            }
        }
        // The cleared flag makes the next hitTest reset every field first.
        this.valid = false;
        return this.found;
    }

    /**
     * Prefers the owner's selection listener over an item that implements ActionHandler; without a
     * mask match or a handler it returns false.
     */
    static boolean dispatch(final HitTester hitTester, final KeyEvent keyEvent)
    {
        if (ItemList.isMaskMatch(hitTester.owner, keyEvent))
        {
            if (ItemList.getSelectionListener(hitTester.owner) != null)
            {
                hitTester.handler = ItemList.getSelectionListener(hitTester.owner);
            }
            else if (hitTester.item instanceof ActionHandler)
            {
                hitTester.handler = (ActionHandler) hitTester.item;
            }
            if (hitTester.handler != null)
            {
                return hitTester.handler.handle(hitTester.index, hitTester.item, keyEvent);
            }
        }
        return false;
    }

}

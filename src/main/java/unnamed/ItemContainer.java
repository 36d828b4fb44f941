/*
 * Groups child ListItems and acts for them as one item: it paints them in insertion order, each
 * translated to its own corner and clipped to where it overlaps the container's clip, and it
 * routes key and pointer events to them. addItem sets the child's parent and recomputes the OR of
 * child event masks for this container and for each enclosing ItemContainer; handleKey does
 * nothing until that mask is non-zero. Key events go to the last-added child under the point
 * unless a child has captured the sequence. Pointer events go first to the child that accepted the
 * previous one. onEvent tears the container down, cascading to Item2 children and dropping
 * children, handlers and scratch rectangles.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemContainer extends Item2 implements KeyHandler, PointerHandler
{
    /**
     * Insertion order matters: paintChildren draws from the start, so later children appear on
     * top, and handleKey searches from the end, so the child drawn on top wins.
     */
    private Vector children = new Vector(2);
    /**
     * Cleared by onEvent. While false, paintChildren skips the clip bookkeeping and gives each
     * child its full rectangle as clip, which also avoids touching the rectangles onEvent set to
     * null.
     */
    private boolean alive = true;
    /**
     * Scratch rectangles and the saved graphics state are allocated together on the first live
     * paint and reused on every later pass.
     */
    private Rectangle tempClip = null;
    private Rectangle itemRect = null;
    private Rectangle clipRect = null;
    private GraphicsState clipState = null;
    /**
     * OR of the event masks of the KeyHandler children, rebuilt by updateEventMask; hasEventMask
     * is true exactly when it is non-zero.
     */
    private int eventMask = 0;
    private boolean hasEventMask = false;
    /**
     * Child that handled a type 4 key event. Later type 4, 8 and 16 events go straight to it, and
     * types 8 and 16 release it.
     */
    private KeyHandler pressedHandler = null;
    /**
     * Child that handled a type 16384 event; the next type 32768 event is sent to it and then it
     * is released.
     */
    private KeyHandler lastHandler = null;
    /**
     * Child that accepted the last pointer event; handlePointer offers the next event to it first.
     */
    private PointerHandler activeHandler = null;
    private boolean hasPointerHandlers = false;
    /**
     * PointerHandler class loaded by name on the first addItem and then shared by every container.
     */
    private static Class handlerClass;

    public final void onEvent()
    {
        // Drops this container's cached image before the children are torn down.
        super.onEvent();
        int i = 0;
        int j = children.size();
        Object obj;
        while(i < j)
        {
            obj = children.elementAt(i);
            if(obj instanceof Item2)
            {
                ((Item2)obj).onEvent();
            }
            i++;
        }
        alive = false;
        pressedHandler = null;
        lastHandler = null;
        activeHandler = null;
        // Replacing the Vector with an empty one makes any later paint, layout or event call see
        // no children.
        children = new Vector(0);
        tempClip = null;
        itemRect = null;
        clipRect = null;
        clipState = null;
    }

    public final void updateLayout()
    {
        ListItem item;
        super.updateLayout();
        synchronized (this.children)
        {
            int i = 0;
            int j = children.size();
            while (i < j)
            {
                item = (ListItem)children.elementAt(i);
                // Only AnimatedItem children are relaid out, so a move through setSize cascades
                // down through nested containers.
                if (item instanceof AnimatedItem) {
                    ((AnimatedItem)item).updateLayout();
                }
                ++i;
            }
        }
    }

    public final void paint(Graphics g) {
        // A zero-sized container paints nothing, not even its background.
        if (this.bounds.width > 0 && this.bounds.height > 0) {
            this.paintChildren(g, true, true);
        }
    }

    /**
     * Paints the visible children, each translated and clipped to its own area.
     * If painting throws and retry is set, the whole pass is repeated once.
     */
    private void paintChildren(Graphics g, boolean retry, boolean withBackground) {
        // The loop body runs at most twice: once normally and once more only if the first pass
        // threw while retry was still set.
        while (true) {
            if (!this.visible) {
                return;
            }
            if (withBackground) {
                super.paintBackground(g);
            }
            // The child count is read once, so children added during painting wait for the next
            // pass.
            int k = this.children.size();
            // Entry translation and clip are kept in locals so the catch block can put the
            // Graphics back exactly as it was received.
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            int entryClipX = g.getClipX();
            int entryClipY = g.getClipY();
            int entryClipWidth = g.getClipWidth();
            int entryClipHeight = g.getClipHeight();
            try {
                if (this.alive) {
                    if (this.clipRect == null) {
                        this.clipRect = new Rectangle();
                        this.tempClip = new Rectangle();
                        this.itemRect = new Rectangle();
                        this.clipState = new GraphicsState();
                    }
                    // The entry clip is recorded in container coordinates and compared against
                    // each child's rectangle below. The saved state is restored before each child,
                    // because the previous child's translate and clip are still in effect.
                    this.clipRect.x = g.getClipX();
                    this.clipRect.y = g.getClipY();
                    this.clipRect.width = g.getClipWidth();
                    this.clipRect.height = g.getClipHeight();
                    this.clipState.save(g);
                }
                for (int i = 0; i < k; i++) {
                    AnimatedItem animatedItem = null;
                    ListItem item = (ListItem)this.children.elementAt(i);
                    // Because || binds weakest, a child is skipped if it is an AnimatedItem that
                    // is pinned but not an overlay, or if it is invisible. animatedItem is only
                    // set for AnimatedItem children, so others never reach drawBackgroundImage.
                    if (item instanceof AnimatedItem && (animatedItem = (AnimatedItem)item).isPinned() && !animatedItem.isOverlay() || !item.isVisible()) continue;
                    int x = item.getX() + item.getOffsetX();
                    int y = item.getY() + item.getOffsetY();
                    int width = item.getWidth();
                    int height = item.getHeight();
                    if (this.alive) {
                        this.clipState.restore(g);
                    }
                    // A child lying wholly inside the clip gets its whole rectangle. For example,
                    // with clip (0, 0, 100, 50), a child at (10, 10) sized 20x20 ends at 30 and
                    // 30, which fits.
                    if (!this.alive || x >= this.clipRect.x && y >= this.clipRect.y && x + width <= this.clipRect.x + this.clipRect.width && y + height <= this.clipRect.y + this.clipRect.height) {
                        // The delta is taken from the current translation, so the origin lands at
                        // the container origin plus the child's position no matter what the
                        // previous child left behind.
                        g.translate(translateX + x - g.getTranslateX(), translateY + y - g.getTranslateY());
                        g.setClip(0, 0, width, height);
                    } else {
                        // The item sticks out of the current clip: clip it to the intersection.
                        this.itemRect.x = item.getX() + item.getOffsetX();
                        this.itemRect.y = item.getY() + item.getOffsetY();
                        this.itemRect.width = item.getWidth();
                        this.itemRect.height = item.getHeight();
                        Rectangle clip = this.clipRect;
                        Rectangle area = this.itemRect;
                        Rectangle target = this.tempClip;
                        Rectangle intersection = null;
                        int clipRight = clip.x + clip.width;
                        int areaRight = area.x + area.width;
                        // Overlap test on each axis, then the intersection. For example, clip (0,
                        // 0, 100, 50) and a child at (80, 40) sized 40x20 give x 80 with width 40
                        // - (120 - 100) = 20, and y 40 with height 20 - (60 - 50) = 10, so the
                        // result is (80, 40, 20, 10).
                        if (clip.x < areaRight && area.x < clipRight) {
                            int clipBottom = clip.y + clip.height;
                            int areaBottom = area.y + area.height;
                            if (clip.y < areaBottom && area.y < clipBottom) {
                                if (target == null) {
                                    target = new Rectangle();
                                }
                                if (clip.x >= area.x && clip.x < areaRight) {
                                    target.x = clip.x;
                                    if (clipRight <= areaRight) {
                                        target.width = clip.width;
                                    } else {
                                        target.width = clip.width - (clipRight - areaRight);
                                    }
                                } else {
                                    target.x = area.x;
                                    if (areaRight <= clipRight) {
                                        target.width = area.width;
                                    } else {
                                        target.width = area.width - (areaRight - clipRight);
                                    }
                                }
                                if (clip.y >= area.y && clip.y < areaBottom) {
                                    target.y = clip.y;
                                    if (clipBottom <= areaBottom) {
                                        target.height = clip.height;
                                    } else {
                                        target.height = clip.height - (clipBottom - areaBottom);
                                    }
                                } else {
                                    target.y = area.y;
                                    if (areaBottom <= clipBottom) {
                                        target.height = area.height;
                                    } else {
                                        target.height = area.height - (areaBottom - clipBottom);
                                    }
                                }
                                intersection = target;
                            }
                        }
                        // A child that does not overlap the clip at all is not painted.
                        if (intersection == null) continue;
                        // The intersection is shifted into the child's own coordinates, because
                        // the translate below moves the origin to the child's corner; in the
                        // example above it becomes (0, 0, 20, 10).
                        intersection.x -= this.itemRect.x;
                        intersection.y -= this.itemRect.y;
                        g.translate(translateX + x - g.getTranslateX(), translateY + y - g.getTranslateY());
                        g.setClip(intersection.x, intersection.y, intersection.width, intersection.height);
                    }
                    // A cached background image stands in for the child's own paint.
                    if (animatedItem != null && animatedItem.drawBackgroundImage(g)) continue;
                    item.paint(g);
                }
                // Leaves the Graphics in the state saved on entry to the pass.
                if (this.alive) {
                    this.clipState.restore(g);
                }
                return;
            }
            catch (Exception exception) {
                // Resets translation and clip to their entry values before the retry, because the
                // failure may have left them anywhere. The retry redraws the background as well,
                // and a second failure ends painting quietly.
                g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
                g.setClip(entryClipX, entryClipY, entryClipWidth, entryClipHeight);
                if (retry) {
                    retry = false;
                    continue;
                }
                return;
            }
        }
    }

    public final void addItem(ListItem item)
    {
        // The child is appended first so the mask recomputation and the pointer scan below both
        // see it.
        children.addElement(item);
        item.setParent(this);
        this.updateEventMask();
        Class cls;
        if (handlerClass != null)
        {
            cls = handlerClass;
        } else {
            // Loaded once by name and cached in the static field; if the class cannot be found,
            // loadClass throws NoClassDefFoundError.
            cls = handlerClass = loadClass("unnamed.PointerHandler");
        }
        // Look for any child that handles pointer events.
        int j = children.size();
        int handlerClassIndex = -1;
        int index = 0;
        while(index < j && index >= 0)
        {
            // Same test as instanceof PointerHandler, applied to each child's runtime class; the
            // first match ends the scan.
            if(cls.isAssignableFrom(children.elementAt(index).getClass()))
            {
                handlerClassIndex = index;
                break;
            }
            index++;
        }
        hasPointerHandlers = handlerClassIndex >= 0;
        // The previous active pointer child is forgotten, so the next pointer event starts a fresh
        // search.
        activeHandler = null;
    }

    public final int getEventMask()
    {
        return eventMask;
    }

    /**
     * keyState and keyCode are used as a point: they are hit-tested against children and shifted
     * into the chosen child's coordinates. The event type from keyEvent picks the route: a
     * captured child, or a hit test.
     */
    public final boolean handleKey(int keyState, int keyCode, KeyEvent keyEvent)
    {
        int i = keyEvent.getType();
        if(hasEventMask)
        {
            if(visible)
            {
                KeyHandler keyHandler = null;
                // The captured-handler routes apply to types 4, 8, 16 and 32768. Any other type,
                // or a type with no captured child, falls through to the hit test.
                boolean upKey = i == 4;
                boolean pressedKey = i == 16384;
                if(!pressedKey)
                {
                    if(i == 32768)
                    {
                        keyHandler = lastHandler;
                        lastHandler = null;
                    } else
                    if(pressedHandler != null)
                    {
                        if(upKey)
                        {
                            keyHandler = pressedHandler;
                        } else
                        if(i == 8)
                        {
                            keyHandler = pressedHandler;
                            pressedHandler = null;
                        } else
                        if(i == 16)
                        {
                            keyHandler = pressedHandler;
                            pressedHandler = null;
                        }
                    }
                }
                if(keyHandler == null)
                {
                    // Topmost child under the point that handles keys.
                    ListItem listItem = null;
                    // Searches from the end, so among overlapping KeyHandler children the one
                    // drawn last, on top, gets the event.
                    for(int index = children.size() - 1; index >= 0; index--)
                    {
                        ListItem candidate = (ListItem)children.elementAt(index);
                        if(GraphicsUtils.isPointInBox(keyState, keyCode, candidate) && (candidate instanceof KeyHandler))
                        {
                            listItem = candidate;
                            break;
                        }
                    }
                    if(listItem != null)
                    {
                        keyHandler = (KeyHandler) listItem;
                        // The child must have the event's type bit in its mask. For example, a
                        // type 8 event reaching a child whose mask is 4 gives 4 & 8 = 0, so nobody
                        // handles it.
                        if((keyHandler.getEventMask() & i) == 0)
                        {
                            keyHandler = null;
                        }
                    }
                }
                boolean handled = false;
                if(keyHandler != null)
                {
                    // Passes the point in the child's coordinates. For example, point (50, 30) and
                    // a child at (40, 20) with zero offsets give (10, 10).
                    handled = keyHandler.handleKey(keyState - ((ListItem) keyHandler).getX() - ((ListItem) keyHandler).getOffsetX(), keyCode - ((ListItem) keyHandler).getY() - ((ListItem) keyHandler).getOffsetY(), keyEvent);
                    // A handled type 4 event captures the child for the following 4, 8 and 16
                    // events, unless another child already holds the capture. A handled type 16384
                    // event marks the child to receive the next 32768 event.
                    if(upKey && handled && (pressedHandler == null))
                    {
                        pressedHandler = keyHandler;
                    } else
                    if(pressedKey && handled)
                    {
                        lastHandler = keyHandler;
                    }
                }
                return handled;
            }
        }
        return false;
    }

    /**
     * Recomputes the event mask of this container and of every enclosing ItemContainer.
     */
    private void updateEventMask()
    {
        // Walks up the parent chain, rebuilding each container's mask from its children; a
        // container child contributes the mask just rebuilt one level down. The walk stops at the
        // first parent that is not an ItemContainer.
        ItemContainer container = this;
        while(true)
        {
            container.eventMask = 0;
            int i = 0;
            int j = container.children.size();
            while(i < j)
            {
                ListItem obj = (ListItem)container.children.elementAt(i);
                if(obj instanceof KeyHandler)
                {
                    container.eventMask |= ((KeyHandler)obj).getEventMask();
                }
                i++;
            }
            if(container.eventMask==0){
                container.hasEventMask=false;
            } else {
                container.hasEventMask=true;
            }
            ListItem next = container.parent;
            if(next == null || !(next instanceof ItemContainer))
            {
                return;
            }
            container = (ItemContainer) next;
        }
    }

    public final boolean handlePointer(int x, int y, int eventType)
    {
        if(hasPointerHandlers)
        {
            if(visible)
            {
                PointerHandler pointerHandler;
                // The active child gets the first try. If it declines, it is cleared, and the loop
                // below skips it so it is not asked twice.
                if((pointerHandler = activeHandler) != null && pointerHandler.handlePointer(x, y, eventType))
                {
                    return true;
                }
                activeHandler = null;
                int i = 0;
                int j = children.size();
                // Children are tried in insertion order, the reverse of handleKey, and the first
                // to accept becomes the active child.
                for (; i < j; i++) {
                    Object child = children.elementAt(i);
                    if (child == pointerHandler || !(child instanceof PointerHandler)) continue;
                    PointerHandler childHandler = (PointerHandler) child;
                    if (!childHandler.handlePointer(x, y, eventType)) continue;
                    activeHandler = childHandler;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The container itself never takes focus; its children handle their own.
     */
    public final void setFocused(boolean flag)
    {
    }

    public final boolean isFocusable()
    {
        return false;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so addItem need not declare it.
     */
    private static Class loadClass(String string)
    {
        try
        {
            return Class.forName(string);
        }
        catch(ClassNotFoundException localClassNotFoundException)
        {
            throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
        }
    }
}

/*
 * Displays a one-dimensional, scrollable run of list items taken from an ItemList2 model, which
 * supplies each item's offset, the total extent and the index found at a given offset. A pixel
 * scroll offset decides which items paint draws; paintItems translates and clips each item on
 * screen and records the first and last fully visible indices, which stepping, selection and
 * visibility changes read later. Gesture events enter through handleKey and go either to a
 * hit-tested cell or to handleNavigationKey, which drags, springs back or flings the offset.
 * Scroll changes either set the offset at once or build an ItemView through createCell and run it
 * on a lazily created AnimationThread, and paint and onTransitionEnd copy the animation's position
 * back into the offset. handlePointer turns direction input into a pending selection that a later
 * type 3 call commits.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * effectFactory starts as this list, so scroll animations come from createCell below, and this
 * list is set as the listener of each transition it starts so that onTransitionEnd sees it finish.
 */
public class ItemList 
	extends Item2 
	implements AnimationListener, ListItem, KeyHandler, PointerHandler, CellFactory {

	/**
	 * Supplies item count, offsets, total extent and index lookup; most methods dereference it
	 * without a null check, so setModel must run before events or painting.
	 */
	private ItemList2 model;

	/** The current scroll offset, in pixels. */
	private int scrollOffset = 0;
	
	/**
	 * True only for list type 1; paint then centres each item across the axis that does not
	 * scroll, and itemOffsetFor removes that same centring gap.
	 */
	private boolean centerItems = false;

	/**
	 * When true the scroll offset runs along x and bounds.width is the viewport length; when false
	 * it runs along y and bounds.height is used.
	 */
	private final boolean isVertical;
	
	/**
	 * Combined with isVertical, lets computeScrollDelta and scrollToItem go past the ends far
	 * enough to centre the first or last item; in selectItem it decides between centring the
	 * selection (true) and only keeping it in view (false).
	 */
	public boolean wrapAround = true;
	
	private boolean needsRelayout = false;
	
	/**
	 * Created on first use by getScrollAnimator, shared by every transition, and stopped and
	 * dropped in onEvent.
	 */
	private AnimationThread scrollAnimator;
	
	/**
	 * Last visibility passed to setVisible, so children are only toggled when it actually changes.
	 */
	private boolean visible2 = true;
	
	/**
	 * First visible index in the standard window.
	 */
	private int firstVisibleIndex = -1;
	/**
	 * Both indices are written by paintItems after each pass and trimmed to fully visible items;
	 * they stay -1 until the first paint.
	 */
	private int lastVisibleIndex = -1;
	
	/* ============================================================================= */
	
	private AnimationListener owner;

	/* ============================================================================= */
	
	private ItemView activeTransition;

	/* =================================================================== */

	private ActionHandler selectionListener = null;
	/**
	 * Extra event type bits accepted besides defaultMask; getEventMask reports both ORed together.
	 */
	private int listenerMask = 0;
	/** Event types handled by the list itself. */
	private int defaultMask = 63;
	
	private ItemStyle borderStyle = null;

	/**
	 * Saved and restored around paintItems by paint, so the translations and clips applied per
	 * item do not leak to the caller.
	 */
	private GraphicsState graphicsState = new GraphicsState();

	private int paddingStart = 0;
	private int paddingEnd = 0;

	/** Tolerance used when clamping the scroll offset while dragging. */
	private int itemSizeHint = 100;

	private int scrollMarginStart = 0, scrollMarginEnd = 0;

	private boolean refreshRequested = false;

	/**
	 * Hit-tests each incoming event; its data field records what captured the current gesture:
	 * this list, another handler, or null when nothing did.
	 */
	private HitTester pointerTracker = new HitTester(this);
	/**
	 * Receives a copy of the pointer hit on type 16384 and handles the type 32768 event that
	 * follows, after which it is reset.
	 */
	private HitTester dragTracker = new HitTester(this);

	private CellFactory effectFactory = this;
	
	/**
	 * Divisor turning a fling distance into a duration in seconds, so larger values give shorter
	 * flings.
	 */
	private int flingDecay = 1500;
	
	/**
	 * Index last passed to scrollToItem when that call changed the scroll target.
	 */
	private int anchorIndex = -1;
	
	/**
	 * When true, a handled type 4 event captures the gesture for whoever handled it, so the
	 * following events of that gesture go to the same target.
	 */
	private boolean autoFocusOnDrag = true;
	
	/**
	 * Ring of cached item images used by paintItems; cacheRotation is the slot that held the first
	 * painted item on the last pass.
	 */
	private ItemSlot[] itemCache;
	private int cacheRotation = 0;
	private boolean cacheDirty = false;
	private boolean cacheEnabled = false;
	
	/**
	 * When false, items are painted without clipping and without restoring the saved clip between
	 * them.
	 */
	private boolean clipEnabled = true;

	/**
	 * Upper bound on the fling distance used in handleNavigationKey; zero or less removes the
	 * bound.
	 */
	private int flingThreshold = 3000;

	private ItemStyle highlightStyle = null;
	
	private boolean clickPending = false;

	private boolean scrollBusy = false;
	
	/**
	 * Bit 1 makes selection depend on focus (selectItem, setFocused); bit 2 lets findSelectable
	 * wrap to the other end.
	 */
	private int navigationMask = 1;
	
	public int selectedIndex = -1;	// of child having focus
	private boolean focused = false;
	public boolean interactive = false;
	private int pendingSelection = -1;			// select this at end of event
	/**
	 * Passed as the gradual flag when selectItem scrolls to the newly selected item.
	 */
	private boolean animateScroll = true;
	/**
	 * Selection before the last selectItem call; handlePointer restores it when a jump animation
	 * is cancelled and it is still on screen.
	 */
	private int previousSelection = -1;
	/**
	 * With fixed stepping, moves go by stepSize items from the edge of the visible window, and
	 * items are never given focus.
	 */
	private boolean useFixedStep = false;
	private int stepSize = 1;

	/**
	 * Create an ItemList. 
	 */
	public ItemList(int listType, AnimationListener context) {
		// A null context throws at once instead of failing later when notifications are forwarded.
		if (context == null)
			throw new NullPointerException();
		switch (listType) {
		case 1: isVertical = true ; break;
		case 2: isVertical = false; break;
		default:
			throw new IllegalArgumentException("Invalid list type: " + listType);
		}
		// Only type 1 centres its items on the cross axis.
		this.centerItems = (listType == 1);
		this.owner = context;
	}	
	
	/**
	 * ItemList using the model.
	 */
	public ItemList(int listType, ItemList2 model, AnimationListener context) {
		this(listType, context);
		setModel(model);
	}
	
	public void onEvent() {
		super.onEvent();
		// Stops the animation thread and drops the owner, so a transition ending afterwards is no
		// longer forwarded.
		if (scrollAnimator!= null) { scrollAnimator.stop(); scrollAnimator = null; owner = null; }
	}
	
	/**
	 * Set this first.
	 */
	public final void setModel(ItemList2 model) {
		if (model == null) throw new NullPointerException();
		this.model = model;
	}
	
	/**
	 * Creates length empty slots tied to this list; a length of 0 removes the cache, so paintItems
	 * then paints items straight onto the target graphics.
	 */
	public final void setItemCache(int length, boolean clear, boolean bufferedPainter) {
		cacheDirty = false;
		cacheEnabled = true;
		if (length == 0) {
			itemCache = null;
		} else {
			ItemSlot[] buf = new ItemSlot[length];
			for (int r = 0; r < buf.length; r++) {
				buf[r] = new ItemSlot(this);
			}
			// Only the slots are created here, the rendering happens in paint().
			itemCache = buf;
		}
	}
	
	/**
	 * Resets the first slot holding that index; the loop stops there, so at most one slot is
	 * touched.
	 */
	public final void releaseCachedItem(int index) {
		if (itemCache == null) return;
		for (int r = 0; r < itemCache.length; r++) {
			ItemSlot slot = itemCache[r];
			if (slot.index == index) {
				itemCache[r].reset();
				break;
			}
		}
	}

	/**
	 * Resets every slot whose index is at or after firstIndex.
	 */
	public final void releaseItemsFrom(int firstIndex) {
		if (itemCache == null) return;
		for (int r = 0; r < itemCache.length; r++) {
			ItemSlot slot = itemCache[r];
			if (slot.index >= firstIndex)
				itemCache[r].reset();
		}
	}
	
	public final void setSelectionListenerWithMask(ActionHandler listener, int mask) {
		this.selectionListener = listener;
		this.listenerMask = mask;
	}
	
	public final void clearSelectionListener(ActionHandler listener) {
		setSelectionListenerWithMask(null, 63);
	}

	public final void requestRefresh(boolean updateSelection) {
		refreshRequested = true;
	}

	public final void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}

	public final void disableClipping(boolean disableClipping) {
		clipEnabled = false;
	}

	public final void resize(int w, int h) {
		super.resize(w, h);
	}
	
	/**
	 * Visibility is pushed only to the children in the last painted range and only when it
	 * changes; before the first paint no child is touched.
	 */
	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		if (this.visible2 != visible && firstVisibleIndex >= 0) {
			for (int r = firstVisibleIndex; r <= lastVisibleIndex; r++) {
				ListItem child = model.getItem(r);
				child.setVisible(visible);
			}
		}
		this.visible2 = visible;
	}

	public final void disableWrapAround(boolean disabled) {
		this.wrapAround = false;
	}
	
	/* =================================================================== */
	
	private final int contentExtent() {
		return model.totalSize();
	}
	
	/**
	 * Adds the scroll offset to whichever coordinate lies on the scroll axis: the horizontal one
	 * for isVertical, otherwise the vertical one.
	 */
	protected final int computeOffset(int offsetH, int offsetV) {
		return isVertical ? (offsetH + scrollOffset) : (offsetV + scrollOffset);
	}
	
	public final boolean handleKey(int keyID, int rawID, KeyEvent event) {
		return processKeyEvent(keyID, rawID, event);
	}
	
	/* =================================================================== */
	
	public final int getEventMask() {
		return defaultMask | listenerMask;
	}

	/**
	 * Routes one event: a gesture captured in pointerTracker.data goes to its owner, type 32768
	 * goes to dragTracker, then a fresh hit on a real cell gets the event, and anything left falls
	 * through to handleNavigationKey. Exceptions are swallowed and the result gathered so far is
	 * returned.
	 */
	private boolean processKeyEvent
		(int key_c, int globalID, KeyEvent keyEvent) {
		int type = keyEvent.getType();
		// Event types present in neither mask are refused before any state is touched.
		if ((defaultMask & type) == 0 && (listenerMask & type) == 0) return false;
		if (!visible) return false;
		boolean cellHandled = false;
		boolean repaint = false;
		try {
			if (model.size() > 0) {
				if (pointerTracker.data != null) {
					// While a gesture is captured, types 16384 and 32768 are refused.
					if (type == 16384 || type == 32768) {
						return false;
					}
					if (type == 4 || type == 8 || type == 16) {
						if (pointerTracker.data == this) {
							repaint = cellHandled = handleNavigationKey(key_c, globalID, keyEvent);
						} else {
							cellHandled = HitTester.dispatch(pointerTracker, keyEvent);
						}
					}
					// Capture ends on every type 8 event, and on type 16 only when it was handled.
					if (type == 8 || type == 16 && cellHandled) {
						pointerTracker.data = null;
					}
				}
				if (!cellHandled && type == 32768) {
					cellHandled = HitTester.dispatch(dragTracker, keyEvent);
				}
				if (!cellHandled) {
					if (pointerTracker.hitTest(key_c, globalID, keyEvent)
							&& !pointerTracker.fromFallback
							&& HitTester.dispatch(pointerTracker, keyEvent)) {
						// Captures the gesture for the cell that handled this type 4 event.
						if (autoFocusOnDrag && type == 4) {
							pointerTracker.data = pointerTracker.handler;
						}
						if (type == 16384) {
							// hand the current hit over to the drag tracker
							dragTracker.found = pointerTracker.found;
							dragTracker.row = pointerTracker.row;
							dragTracker.index = pointerTracker.index;
							dragTracker.column = pointerTracker.column;
							dragTracker.item = pointerTracker.item;
							dragTracker.data = pointerTracker.data;
							dragTracker.valid = pointerTracker.valid;
							dragTracker.fromFallback = pointerTracker.fromFallback;
							dragTracker.handler = pointerTracker.handler;
							// The copied hit must not carry a capture, so the drag tracker's data
							// is cleared after the copy.
							dragTracker.data = null;
						}
						cellHandled = true;
					} else {
						repaint = cellHandled = handleNavigationKey(key_c, globalID, keyEvent);
						// A type 4 event handled by the list itself captures the gesture for the
						// list.
						if (autoFocusOnDrag && cellHandled && type == 4) {
							pointerTracker.data = this;
						}
					}
				}
			}
			if (repaint) {
				notifyOwner();
			}
		} catch (Exception e) {
			// the result gathered so far is returned
		} finally {
			// The drag tracker lives for a single type 32768 event; the pointer tracker is kept
			// only while it has a capture or a valid hit.
			if (type == 32768) {
				dragTracker.reset();
			}
			if (pointerTracker.data == null && !pointerTracker.valid) {
				pointerTracker.reset();
			}
		}
		return cellHandled;
	}

	/////////////////////////////////////////////////////////////////////////
	private boolean handleNavigationKey(int key_c, int id, KeyEvent event) {
		boolean repaint = false;
		final int type = event.getType();
		if ((defaultMask & type) != type)
			return false;
		switch (type) {
		case 1:
			// Tap: a found hit re-centres its index with an animation, but only after
			// requestRefresh has been called.
			flush();
			if (pointerTracker.found) {
				int newRow = pointerTracker.index;
				if (refreshRequested) {	
					selectItem(-1);
					scrollToItem(newRow, true, false);
					repaint = true;
				}
			}
			break;
		case 4:
		{
			// stop any animation and keep the offset within the allowed overscroll
			flush();
			selectItem(-1);
			// Drag moves the offset against the pointer delta and allows at most itemSizeHint of
			// overscroll. Outside the vertical wrap case, at offset 0 a delta of 130 gives -130,
			// computeScrollDelta(-130, 100) returns -30, and the offset is held at -100.
			int offset = scrollOffset - (isVertical ? event.getDeltaX() : event.getDeltaY());
			int delta = computeScrollDelta(offset, itemSizeHint);
			if (delta != 0) offset -= delta;
			scrollOffset = offset;
			repaint = true;
			break;
		}
		case 8:
		{
			// spring back inside the content bounds
			int delta = computeScrollDelta(scrollOffset, 0);
			if (delta != 0) {
				animateScrollTo(scrollOffset, scrollOffset - delta, 2);
			}
			repaint = true;
			break;
		}
		case 16:
		{
			selectItem(-1);
			contentExtent();
			// Fling: the duration is |distance| / flingDecay seconds, and the travel is distance *
			// duration / 2. With 3000 and 1500 that is 2 s and 3000 px, so the target is 3000
			// below the start.
			int distance = isVertical ? event.getDeltaX() : event.getDeltaY();
			if (flingThreshold > 0 && Math.abs(distance) > flingThreshold)
				distance = flingThreshold * TextUtils.signum(distance);
			float duration = Math.abs((float)distance / flingDecay);
			float finalOffset = (distance * duration) / 2.0F;
			int time = (int)(duration * 1000.0F);
			int startOffset = scrollOffset;
			int targetOffset = startOffset - (int)finalOffset;
			int delta = computeScrollDelta(targetOffset, 0);
			int transitionType = 3;
			if (delta != 0) {
				// stop at the edge instead of flinging past it
				time = (int)(time - Math.abs(delta) * time / Math.abs(finalOffset));
				targetOffset -= delta;
				transitionType = 4;
			}
			startScroll(startOffset, targetOffset, transitionType, time);
			repaint = true;
			break;
		}
		default:
			break;
		}
		return repaint;
	}
	
	/**
	 * Maps a content offset to an item index; negative results of the model
	 * denote the gap before an item.
	 */
	private final int indexAtPosition(int linearPageOffset, int adjacent) {
		final int size = model.size();
		int idx = model.indexAt(linearPageOffset);

		if (idx == -1) {
			idx = scrollOffset > 0 ? size - 1 : 0;
		} else if (idx < -1) {
			idx = -(idx + 1);
			if (adjacent == 0) {
				// pick whichever neighbour is closer
				int prevTop = model.getOffset(idx - 1) + itemExtentAt(idx - 1); 
				if (Math.abs(linearPageOffset - prevTop)
							< Math.abs(linearPageOffset - model.getOffset(idx))) {
					idx -= 1;
				}
			} else if (adjacent < 0) {
				idx -= 1;
			}
		} else idx += adjacent;
		if (idx < 0) idx = 0;
		else if (idx >= size) idx = size - 1;
		return idx;
	}
	
	/**
	 * Returns how far the given offset lies beyond the allowed scroll range
	 * (extended by margin), or 0 if it is within.
	 */
	private int computeScrollDelta(int offset, int margin) {
		// Subtracting the result from the offset gives the nearest allowed offset.
		boolean operative = this.wrapAround;

		int delta = 0;

		if (offset < 0) {
			if (offset < -margin) {
				if (operative && isVertical) {
					// the first item may be centred
					int margin2 = -1 * ((super.bounds.width - itemExtentAt(0)) / 2 + margin);
					delta = offset < margin2
						? offset - margin2
							: 0;
				} else {
					delta = offset + margin;
				}
			}
		} else {
			// The far end is only checked when the content is longer than the viewport, or for the
			// vertical wrap case; otherwise any offset beyond the margin counts as overscroll.
			if (isVertical && operative || contentExtent() > contentLength()) {
				if (offset + contentLength() > contentExtent() + margin) {
					if (operative && isVertical) {
						// the last item may be centred
						int margin2 = (super.bounds.width - itemExtent(model.getItem(model.size() - 1))) / 2 + margin;
						int endPad = offset + contentLength() - contentExtent();
						delta = endPad > margin2
							? endPad - margin2
									: 0;
					} else {
						// Example: extent 1000, viewport 240, offset 800, margin 0 gives 800 + 240
						// - 1000 = 40 too far.
						delta = offset + contentLength() - contentExtent() - margin;
					}
				}
			} else {
				if (offset > margin) delta = offset - margin;
			}
		}
		return delta;
	}
	
	/**
	 * Scroll to the specified item.  
	 * @param index
	 * @param gradually If true, scroll gradually to the destination item.  If false, scroll instantly to it.
	 * @param keepVisible If true, scroll only as far as needed to show the item; otherwise centre it.
	 */
	private void scrollToItem(int index, boolean gradually, boolean keepVisible) {
		final int count = model.size();
		if (count <= 0) return;
		int scrollOffset2 = 0;
		int repositioningParameter = 1;
		// A negative index scrolls to the first item with effect 0 instead of the usual effect 1.
		if (index < 0) {
			index = 0;
			repositioningParameter = 0;
		}
		int headIndex = model.getOffset(index);
		final int size = contentExtent();
		ListItem item = model.getItem(index);
		boolean alreadyVisible = false;
		
		int viewportExtent;
		int itemExtent;
		if (isVertical) {
			viewportExtent = super.bounds.width;
			itemExtent = item.getWidth();
		} else {
			viewportExtent = super.bounds.height;
			itemExtent = item.getHeight();
		}
		
		if (keepVisible) {
			int displayExtent = this.scrollOffset + viewportExtent;
			int pi2 = headIndex + itemExtent;
			if (headIndex >= this.scrollOffset && pi2 <= displayExtent) {
				alreadyVisible = true;
			} else if (headIndex < this.scrollOffset) {
				scrollOffset2 = headIndex;
			} else if (pi2 > displayExtent) {
				scrollOffset2 = headIndex - (viewportExtent - itemExtent);
			}
		} else {
			// centre the item
			scrollOffset2 = headIndex - (viewportExtent - itemExtent + 1) / 2;
		}

		// Outside the vertical wrap case the target is clamped to the range from 0 to the content
		// extent minus the viewport length.
		if (!alreadyVisible && (!isVertical || !wrapAround)) {
			if (scrollOffset2 < 0) {
				scrollOffset2 = 0;
			} else if (scrollOffset2 > size - viewportExtent) {
				scrollOffset2 = size - viewportExtent;
			}
		}
		// An unchanged target returns early, so anchorIndex is only updated when the target moves.
		if (scrollOffset2 == scrollOffset) {
			return;
		}
		if (!alreadyVisible && gradually) {
			animateScrollTo(scrollOffset, scrollOffset2, repositioningParameter);
		} else if (!alreadyVisible) {
			scrollOffset = scrollOffset2;
			notifyOwner();
		}
		anchorIndex = index;
	}
	
	/**
	 * Halts and forgets the running transition; every new transition starts through this, so no
	 * more than one is kept.
	 */
	private void flush() {
		if (activeTransition != null) {
			activeTransition.halt();
			activeTransition = null;
		}
	}
	
	/**
	 * Maps an effect hint to an easing and a default duration, where -1 asks for the default: 0
	 * and 1 take 600 ms, 2 takes 200, 3 takes 1000, 4 takes at least 200, 5 keeps the duration it
	 * is given, 6 moves at the animator's constant speed, and unknown hints return null so no
	 * animation starts.
	 */
	public final ItemView createCell(int startX, int startY, int endX, int endY, int effectHint, int duration) {
		Easing curve;
		switch (effectHint) {
		case 0:
			curve = new EaseCurve(super.bounds.width, super.bounds.width / 10);
			if (duration == -1) duration = 600;
			break;
		case 1:
			curve = CurveFactory.smooth();
			if (duration == -1) duration = 600;
			break;
		case 2:
			curve = new EaseCurve();
			if (duration == -1) duration = 200;
			break;
		case 3:
			curve = CurveFactory.decelerate();
			if (duration == -1) duration = 1000;
			break;
		case 4:
			{
			int dy = Math.abs(startY - endY);
			int dx = Math.abs(startX - endX);
			// Uses the distance on the axis that moved; dy falls back to dx when the y values are
			// equal.
			dy = dy != 0  ? dy : dx;
			curve = new EaseCurve(dy, itemSizeHint);
			if (duration < 200) duration = 200;
			break;
			}
		case 5:
			curve = null;
			break;
		case 6:
			{
			// constant-speed animation in the direction of the target
			int position1 = isVertical ? startX : startY;
			int velocity = getScrollAnimator().getPixelsPerSecond();
			int direction = (isVertical ? endX > startX : endY > startY) ? 1 : -1;
			return new ItemView(position1, velocity, direction);
			}
		default:
			return null;
		}
		flush();
		return new ItemView(startX, startY, duration,
				endX, endY, curve, getScrollAnimator());
	}

	/**
	 * Animates scrolling to the specified scroll offset.
	 */
	private void animateScrollTo(int oldOffset, int newOffset, int effectHint) {
		startScroll(oldOffset, newOffset, effectHint, -1);
	}
	
	private void startScroll(int oldOffset, int newOffset,
				int effectHint, int duration) {
		// Equal offsets start nothing, except for effect 6, which moves at constant speed toward a
		// direction rather than a target.
		if (oldOffset == newOffset && effectHint != 6) return;
		if (effectFactory == null) {
			// Without a factory the offset jumps straight to the target; effect 6 then does
			// nothing.
			if (effectHint != 6) {
			scrollOffset = newOffset;
			notifyOwner();
			}
			return;
		}
		int startx1, starty1, endx2, endy2;
		startx1 = starty1 = endx2 = endy2 = 0;
		if (isVertical) {
			startx1 = oldOffset;
			endx2 = newOffset;
		} else {
			starty1 = oldOffset;
			endy2 = newOffset;
		}
		flush();
		activeTransition = effectFactory.createCell(startx1,
				starty1, endx2, endy2, effectHint, duration);
		if (activeTransition != null) {
			// The effect hint is kept in the tag so that onTransitionEnd and handlePointer can
			// tell which kind of scroll is running.
			activeTransition.tag =
				new Integer(effectHint);
			activeTransition.listener = this;
			getScrollAnimator().addAnimation(activeTransition);
		}
	}
	
	public final void notifyOwner() {
		AnimationListener listener;
		if ((listener = owner) != null) {
			listener.notifyOwner();
		}
	}
	
	public final void onTransitionEnd
	(final Animation animation) {
		if (animation == activeTransition) {
			// The final position becomes the scroll offset before the transition is dropped.
			syncScrollFromTransition();
			int effectHint;
			if ((effectHint = ItemList.transitionIndex(animation, -1)) == 5) {
				// select the item at the end the list was scrolled to
				if (scrollOffset == 0) {
					selectItem(0);
				} else {
					selectItem(model.size() - 1);
				}
			}
			activeTransition = null;
		}
		AnimationListener listener;
		if ((listener = owner) != null) {
			listener.onTransitionEnd(animation);
		}
	}

	/**
	 * Returns the effect hint stored in the animation's tag, or -1 if there is none.
	 */
	private final static int transitionIndex
	(final Animation animation, final int permitHint) {
		Integer nonOverrideFlags = animation.tag instanceof Integer 
				? (Integer)animation.tag
						: null;
		if (nonOverrideFlags == null) {
			return -1;
		}
		return nonOverrideFlags.intValue();
	}
	
	/**
	 * Viewport length along the scroll axis.
	 */
	private int contentLength() {
		return isVertical ? super.bounds.width : super.bounds.height;
	}
	
	private final void syncScrollFromTransition() {
		if (activeTransition != null) {
			scrollOffset = isVertical ? activeTransition.getCurrentX() : activeTransition.getCurrentY();
		}
	}
	
	/**
	 * Paints from the item at the scroll offset until one starts at or after the viewport end.
	 * Each item is translated so that its offset minus scrollOffset lands at the viewport edge and
	 * is clipped to its visible part. Afterwards the visible range is recorded and items that left
	 * it are hidden. On an exception the whole pass is retried once with catchException false.
	 */
	private void paintItems(Graphics graphics, boolean catchException) {
		try {
			paintBackground(graphics);
			
			if (activeTransition != null) {
				syncScrollFromTransition();
			}
			boolean centered = centerItems;	
			
			int startIndex = model.indexAt(computeOffset(0, 0));
			final int count = model.size();

			if (startIndex < 0) {
				// negative values denote the gap before an item
				if (startIndex == -1 && scrollOffset > 0) return;
				startIndex = -(startIndex + 1);
				if (startIndex >= count) return;
			} else if (activeTransition == null && startIndex >= count) {
				startIndex = count - 1;
				scrollToItem(startIndex, false, false);
			}
			
			model.getItem(startIndex);
			int yIdx = model.getOffset(startIndex);
			int extent = 0;
			final int xOffset = graphics.getTranslateX();
			final int yOffset = graphics.getTranslateY();
			final int pin = startIndex;
			final int itemsOffsetY = scrollOffset;
			final int itemsEndOff = scrollOffset + contentLength();

			// Saved at the start of the loop and restored before each item when clipping is on, so
			// per-item translations and clips do not build up; the translation arithmetic
			// subtracts the current translation, so items still land correctly without it.
			GraphicsState graphicsState = new GraphicsState();
			graphicsState.save(graphics);
			
			final ItemSlot[] cache = itemCache;
			int ibin = 0;
			if (cache != null) {
				if (firstVisibleIndex < 0) {
					ibin = 0;
				} else {
					// Shifts the ring by how far the first index moved, so each item tends to keep
					// its slot while scrolling. With 4 slots and rotation 1, moving from index 10
					// to 12 gives slot 3, and moving to 8 gives (1 - 2) % 4 = -1, corrected to 3.
					ibin = (cacheRotation
						+ (pin - firstVisibleIndex) % cache.length) % cache.length;
					if (ibin < 0) ibin = cache.length + ibin;
				}
				cacheRotation = ibin;
			}

			int lastStart = 0;
			int firstHeight = 0;
			boolean first = true;
			int r = startIndex;
			for (; r < model.size(); r++) {
				ListItem item = model.getItem(r);
				int itemWidth = item.getWidth();
				int itemHeight = item.getHeight();
				// lastStart keeps the previous item's start, so after the loop breaks it is the
				// start of the last item drawn.
				lastStart = yIdx;
				yIdx = model.getOffset(r);
				if (first) {
					firstHeight = yIdx;
					first = false;
				}
				if (yIdx >= itemsEndOff)
					break;
				if (!item.isVisible()) item.setVisible(true);
				if (clipEnabled) graphicsState.restore(graphics);
				if (isVertical) {
					extent = itemWidth;
					int itemOffsetXM = xOffset - itemsOffsetY + yIdx - graphics.getTranslateX();
					int itemOffsetYM = yOffset - graphics.getTranslateY();
					if (centered) {
						itemOffsetYM += (super.bounds.height - itemHeight) / 2;
					}
					graphics.translate(itemOffsetXM, itemOffsetYM);
					item.setSize(itemOffsetXM, itemOffsetYM);
					if (clipEnabled) {
					// An item crossing the leading edge loses the part before the scroll offset;
					// one crossing the far edge loses the part past the viewport end.
					if (yIdx < itemsOffsetY) {
						int amount = itemsOffsetY - yIdx;
						graphics.clipRect(amount, 0, itemWidth - amount, itemHeight);
					} else if (yIdx + extent > itemsEndOff) {
						graphics.clipRect(0, 0, itemWidth -
								(yIdx + extent - itemsEndOff), itemHeight);
					} else {
						graphics.clipRect(0, 0, itemWidth, itemHeight);
					}
					}
				} else {
					extent = itemHeight;
					int itemOffsetXM = xOffset - graphics.getTranslateX();
					int itemOffsetYM = yOffset - itemsOffsetY + yIdx - graphics.getTranslateY();
					if (centered) {
						itemOffsetXM += (super.bounds.width - itemWidth) / 2;
					}
					graphics.translate(itemOffsetXM, itemOffsetYM);
					item.setSize(itemOffsetXM, itemOffsetYM);
					if (clipEnabled) {
					if (yIdx < itemsOffsetY) {
						int amount = itemsOffsetY - yIdx;
						graphics.clipRect(0, amount, itemWidth, itemHeight - amount);
					} else if (yIdx + extent > itemsEndOff) {
						graphics.clipRect(0, 0, itemWidth, itemHeight -
								(yIdx + extent - itemsEndOff));
					} else {
						graphics.clipRect(0, 0, itemWidth, itemHeight);
					}
					}
				}

				if (cache != null) {
					ItemSlot cacheSlot = cache[ibin];
					// A slot that held another index, or no item, is reassigned and marked for
					// redrawing.
					if (cacheSlot.index != r || cacheSlot.item == null) {
						cacheSlot.selected = cacheEnabled;
						cacheSlot.index = r;
						cacheSlot.item = item;
						cacheSlot.dirty = true;
					}
					
					if (cacheSlot.dirty) {
						// The image is rebuilt when there is none, when the owning list's
						// cacheDirty is false, or when the item's size has changed; otherwise the
						// existing image is drawn over.
						if (cacheSlot.image == null
								|| !cacheSlot.owner.cacheDirty
								|| cacheSlot.item.getWidth() != cacheSlot.image.getWidth()
								|| cacheSlot.item.getHeight() != cacheSlot.image.getHeight()) {
							if (cacheSlot.selected) {
								// DirectUtils.createImage takes an ARGB fill colour, here 0; the
								// other branch uses a plain mutable image.
								cacheSlot.image = DirectUtils.createImage(
										cacheSlot.item.getWidth(),
										cacheSlot.item.getHeight(), 0);
							} else {
								cacheSlot.image = Image.createImage(
										cacheSlot.item.getWidth(),
										cacheSlot.item.getHeight());
							}
						}
						Graphics itemGraphics = cacheSlot.image.getGraphics();
						cacheSlot.item.paint(itemGraphics);
						cacheSlot.dirty = false;
					}
					graphics.drawImage(cacheSlot.image, 0, 0, Graphics.LEFT | Graphics.TOP);
					if (++ibin >= cache.length) ibin = 0;
				} else if (item instanceof AnimatedItem
						&& ((AnimatedItem)item).isPinned()) {
					((AnimatedItem)item).clearImage();
				} else {
					item.paint(graphics);
				}
			}
		
			final int lastIndex = r - 1;

			// The bookkeeping is skipped when the painted range is unchanged.
			if (firstVisibleIndex == pin && lastVisibleIndex == lastIndex) {
				return;
			}
			// hide the items that are no longer on screen
			if (firstVisibleIndex >= 0) {
				int size = model.size();
				if (firstVisibleIndex < size) {
					if (lastVisibleIndex >= size)
						lastVisibleIndex = size - 1;
					for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
						if (i < pin || i > lastIndex) {
							ListItem child = model.getItem(i);
							child.setVisible(false);
						}
					}
				}
			}
			
			firstVisibleIndex = pin;
			lastVisibleIndex = lastIndex;

			// only fully visible items count
			if (firstHeight < itemsOffsetY) {
				firstVisibleIndex += 1;
			}
			if (yIdx >= itemsEndOff) {
				yIdx = lastStart;
			}
			if (yIdx + extent > itemsEndOff) {
				lastVisibleIndex -= 1;
			}
		} catch (Exception e) {
			if (catchException) paintItems(graphics, false);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Paint me.
	 */
	public final void paint(Graphics graphics) {
		// The caller's translation and clip are restored after all item painting.
		graphicsState.save(graphics);
		paintItems(graphics, true);
		graphicsState.restore(graphics);
	}
	
	/**
	 * Shared by every transition, and also supplies the constant speed used by effect 6 and by end
	 * jumps.
	 */
	private AnimationThread getScrollAnimator() {
		if (scrollAnimator == null)
			scrollAnimator = new AnimationThread(null);
		return scrollAnimator;
	}

	private int itemExtent(ListItem item) {
		return isVertical ? item.getWidth() : item.getHeight();
	}
	
	/**
	 * Returns -1 for a negative index or a missing item.
	 */
	private int itemExtentAt(int itemIndex) {
		if (itemIndex < 0) return -1;
		ListItem item = model.getItem(itemIndex);
		if (item == null) return -1;
		return itemExtent(item);
	}

	public final void setFixedStep(boolean stepped, int distance) {
		useFixedStep = stepped;
		stepSize = distance;	
	}
	
	public final void markAutoSelect(boolean autoSelect) {
		animateScroll = autoSelect;
	}
	public final void markInteractive(boolean interactive) {
		this.interactive = interactive;
	}
	
	/**
	 * While a transition runs, type 2 is swallowed and a type 3 during an end jump (5 or 6)
	 * cancels it and restores a selection. With a selection, the item gets the event first, type 3
	 * commits pendingSelection, type 2 turns a pending move into a jump to an end, and any other
	 * type computes and stores the next target.
	 */
	public final boolean handlePointer(int keyCode, int keyID, int type) {
		int count = model.size();
		if (!visible || !interactive) return false;

		if (activeTransition != null) {
			boolean cancelled;
			if (type == 2) {
				cancelled = true;
			} else {
				int transitionId;
				if (type == 3 && ((transitionId = ItemList.transitionIndex(activeTransition, -1)) == 5
						|| transitionId == 6)) {
					this.activeTransition.tag = null;
					flush();
					// The earlier selection comes back only if it is still fully visible;
					// otherwise the first selectable visible item is used.
					if (previousSelection >= firstVisibleIndex
							&& previousSelection <= lastVisibleIndex) {
						selectItem(previousSelection);
					} else {
						selectFirstOrNext();
					}
					cancelled = true;
				} else {
					cancelled = false;
				}
			}
			if (cancelled) return true;
		}
		if (selectedIndex >= 0 && selectedIndex < count) {
			if (useFixedStep ? false
					: ((PointerHandler)model.getItem(selectedIndex)).handlePointer(keyCode, keyID, type)) {
				return true;
			}
			if (type == 3) {
				if (pendingSelection == -1) return false;
				int newIndex = pendingSelection;
				pendingSelection = -1;
				selectItem(newIndex);
				return false;
			}
			if (type == 2) {
				if (pendingSelection >= 0) {
					pendingSelection = -1;
					// jump towards the start or the end of the list
					int direction, s2;
					direction = GraphicsUtils.getDirectionDelta(keyID, isVertical);
					s2 = direction == -1
						? 0 : contentExtent() - contentLength();
					// The time follows the animator's speed: 600 px at 300 px per second takes
					// 2000 ms. The jump is skipped when already at that end with an end item
					// selected.
					int duration = Math.abs(scrollOffset - s2) * 1000 / getScrollAnimator().getPixelsPerSecond();
					if (scrollOffset != s2 || selectedIndex != 0 && selectedIndex != model.size() - 1) {
						selectItem(-1);
						startScroll(scrollOffset, s2, 5, duration);
					}
					return true;
				} 
				return false;
			}

			final int direction;
			direction = GraphicsUtils.getDirectionDelta(keyID, isVertical);
			
			int target;
			if (direction == 0) {
				target = -1;
			} else if (useFixedStep) {
				if (direction == -1) {
					// Fixed stepping moves from the edge of the visible window, not from the
					// selection, and stops at the first or last item.
					target = Math.max(firstVisibleIndex - stepSize, 0);
				} else {
					target = Math.min(lastVisibleIndex + stepSize, count - 1);
				}
			} else {
				target = findSelectable(selectedIndex + direction, direction);
			}
			
			// No target leaves the event unhandled, so a caller can move focus elsewhere.
			if (target == -1) return false;
			pendingSelection = target;
			return true;
		}
		// With nothing selected, a type 1 event with a direction selects the first selectable
		// visible item.
		if (type == 1
				&& GraphicsUtils.getDirectionDelta(keyID, isVertical) != 0) {
			selectFirstOrNext();
			return true;
		}
		return false;
	}

	public final void setFocused(boolean satisfy) {
		this.focused = satisfy;
		// With flag 1, losing focus clears the selection; gaining focus selects the first
		// selectable item from the top of the visible window.
		if (!satisfy && hasFlag(1)) {
			selectItem(-1);
			return;
		}
		if (satisfy) {
			selectFirstOrNext();
		}
	}

	public final boolean isFocusable() {
		return true;
	}

	private final void selectFirstOrNext() {
		int offset = firstVisibleIndex >= 0 ? firstVisibleIndex : 0; 
		int target = findSelectable(offset, 1);
		selectItem(target);
	}
	
	/**
	 * Selects the item at the given index, or clears the selection if index is negative.
	 */
	public final void selectItem(int index) {
		// A negative index clears; an index past the model size throws. With flag 1, setting is
		// ignored while unfocused.
		boolean set = index >= 0;
		if (set && (index < 0 || index >= model.size()))
			throw new IllegalArgumentException();
		if (set && hasFlag(1) && !focused) return;
		
		// The old item loses focus before the early return, so reselecting the current index only
		// skips the scrolling and the bookkeeping.
		if (selectedIndex != index && selectedIndex >= 0)
			setItemSelected(selectedIndex, false);
		
		if (index == selectedIndex && set) {
			return;
		}
		
		previousSelection = selectedIndex;
		
		if (set) {
			setItemSelected(index, true);
			selectedIndex = index;
			scrollToItem(index, animateScroll, !wrapAround);
		} else {
			selectedIndex = -1;
		}
	}

	/**
	 * Items must implement PointerHandler for the cast; the cached image is released so the item
	 * is redrawn in its new state.
	 */
	private void setItemSelected(int index, boolean select) {
		if (useFixedStep) return;
		ListItem selectedIndexItem = model.getItem(index);
		((PointerHandler)selectedIndexItem).setFocused(select);
		releaseCachedItem(index);
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}
	
	private boolean hasFlag(int flag) {
		return (navigationMask & flag) == flag;
	}
	
	/**
	 * With flag 2, a search that runs off one end restarts from the other end.
	 */
	private int findSelectable(int index, int direction) {
		int target = findSelectableFrom(index, direction);
		// wrap around to the other end if allowed
		if (target == -1 && hasFlag(2)) {
			if (direction == -1) {
				target = findSelectableFrom(model.size() - 1, direction); 
			} else if (direction == 1) {
				target = findSelectableFrom(0, direction);
			}
		}
		return target;
	}
	
	/**
	 * Walks in the given direction until an item that is a focusable PointerHandler is found;
	 * fixed stepping returns the start unchanged, and a start outside the list gives -1.
	 */
	private int findSelectableFrom(int first, int direction) {
		int count = model.size();
		if (first < 0 || first >= count) return -1;
		
		if (useFixedStep) return first;
		
		for (int r = first; r < count && r >= 0; r += direction) {
			ListItem item = model.getItem(r);
			if (item instanceof PointerHandler) {
				PointerHandler hurriedItem = (PointerHandler)item;
				if (hurriedItem.isFocusable()) {
					return r;
				}
			}
		}
		return -1;
	}
	/* ============================================================== */

	static final boolean isMaskMatch(ItemList list, KeyEvent event) {
		// True when the event type shares any bit with the listener's mask.
		return (list.listenerMask & event.getType()) > 0;
	}

	static final ActionHandler getSelectionListener(ItemList list) {
		return list.selectionListener;
	}

	static final boolean isEmptyFlag(ItemList list) {
		return false;
	}

	static final int contentSizeOf(ItemList cell0) {
		return cell0.contentExtent();
	}

	static final ItemList2 getModel(ItemList cell0) {
		return cell0.model;
	}
	
	static final int indexAtOffset(ItemList cell0, int offsetH, int adjacent) {
		return cell0.indexAtPosition(offsetH, adjacent);
	}

	static final boolean isNotScrolling(ItemList list) {
		return false;
	}

	static final int itemOffsetFor(ItemList cell0, int offsetH_,
			int offsetV, int index, ListItem item)
	{
		// Works on the axis that does not scroll. It removes the centring gap and returns the
		// coordinate inside the item, negated when it lies past the item: height 100, item 60 and
		// offset 50 give 30, while offset 90 gives -70.
		ListItem target = cell0.model.getItem(index);
		int cmpSize;
		int max;
		int actualPageSize;
		if (cell0.isVertical) {
			cmpSize = offsetV;
			max = target.getHeight();
			actualPageSize = cell0.bounds.height;
		} else {
			cmpSize = offsetH_;
			max = target.getWidth();
			actualPageSize = cell0.bounds.width;
		}
		if (cell0.centerItems)
			cmpSize -= (actualPageSize - max) / 2;
		return cmpSize < max ? cmpSize : -cmpSize;
	}

	static final boolean isVerticalOf(ItemList list) {
		return list.isVertical;
	} 
}

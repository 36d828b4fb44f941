/*
 * Contract for items that handle key events at a point, filtered by an event-type mask.
 */
package unnamed;

public interface KeyHandler {
    boolean handleKey(int keyState, int keyCode, KeyEvent keyEvent);

    int getEventMask();
}

/*
 * Presence event with id 8; all fields are public, priority defaults to 5 and the rest start null.
 */
package unnamed;

/**
 * An Event that represents a presence element.
 *
 */
public final class Presence implements Event {
    public final int getEventId() {
        return 8;
    }

    public String text = null;
    public int priority = 5;

    public String show = null;

    public String status = null;

    public Element1003 extension = null;

    public ReceiptRequest receipt = null;
}

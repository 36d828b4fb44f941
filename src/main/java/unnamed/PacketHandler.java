/*
 * Base for handlers that turn a parsed element into an Event. register hands an event to the
 * shared EventDispatcher instance, and extension holds one optional Event.
 */
package unnamed;

public abstract class PacketHandler {

    protected Event extension = null;

    public abstract boolean handle(XmlElement element);

    public static void register(Event event) {
        EventDispatcher eventDispatcher = EventDispatcher.getInstance();
        eventDispatcher.dispatch(event);
    }

    public final Event getExtension() {
        return extension;
    }

    public final void setExtension(Event event) {
        this.extension = event;
    }
}

package unnamed;

/**
 * ResultListener
 * 
 */
public interface ResultListener {
    /**
     * Called with an event.
     * 
     * @param aEvent
     *            the event.
     */
    void onEvent(Event aEvent);
}

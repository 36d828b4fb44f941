package unnamed;

/**
 * Interface for response to item open.
 */
public interface ItemOpenListener {

    /**
     * Called with the push entry of the list item that was opened.
     */
    void onItemOpened(final PushRegistration pushEntry);

}

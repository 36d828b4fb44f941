package unnamed;

/**
 * Listener interface for list items.
 */
public interface ItemSelectListener {

    /**
     * Called with the push entry of the list item that was selected.
     */
    void onItemSelected(final PushRegistration pushEntry);

}

package unnamed;

/**
 * Listens for connection state changes of the XMPP engine.
 */
public interface ControllerListener {

	/**
	 * Called when the connection state may have changed.
	 * 
	 * @param event 1 when signed in, -1 when the connection is lost or closed
	 * @param detail an Integer reason code or the Throwable that ended the connection; may be null
	 */
	void onEvent(int event, Object detail);

}

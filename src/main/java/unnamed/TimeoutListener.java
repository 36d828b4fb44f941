package unnamed;

/**
 *  Listener for timeout events
 */
public interface TimeoutListener {
    /**
     *  Called to notify about a timeout event.
     *  @param networkId  id of the network for which the
     *         timeout event occurred.
     */
    void onTimeout(long networkId);
       
}

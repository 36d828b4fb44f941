package unnamed;

/**
 * Callback for when an XmlElement has been parsed from a stream of data.
 */
public interface ElementListener2 {

    /**
     * Called for each element that closes at the base depth, with its children attached.
     */
    public void onElement(XmlElement element);
}

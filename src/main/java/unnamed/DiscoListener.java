package unnamed;

/**
 * Receives the subscriptions and disco items parsed from server responses, in batches.
 */
public interface DiscoListener {

    /**
     * The arrays are reused after the call, so keep only copies of the first count entries.
     */
    public void onSubscriptions(String app, String node, String id, Subscription3[] subscriptions, int count, boolean complete);

    public void onItems(String node, String id, ItemInfo[] items, int count, boolean complete);
}

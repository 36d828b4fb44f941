package unnamed;

/**
 * Receives the affiliations parsed from a pubsub response, in batches.
 */
public interface AffiliationsListener {

    /**
     * Only the first count entries are valid, and complete is true only for the last batch.
     */
    public void onAffiliations(String requestId, String node, PubSubAffiliation[] affiliations, int count, boolean complete);
}

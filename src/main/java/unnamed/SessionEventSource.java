package unnamed;

/**
 * Told by NidSession when the account id it holds changes, to or from null.
 */
public interface SessionEventSource {
	void onNidChanged(String nid);
}

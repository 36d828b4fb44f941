package unnamed;

/**
 * Accepts the stored entries of one id; the id is set before each use.
 */
final class EntryFilter {
	private int kind;

	EntryFilter() {
	}

	final void setKind(int deviceId) {
		kind = deviceId;
	}

	final boolean accept(Object entry) {
		return ((StoredEntry) entry).deviceId == kind;
	}
}

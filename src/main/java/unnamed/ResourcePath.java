package unnamed;

/**
 * Stores a resource path.
 */
public final class ResourcePath {

	/** The path of this resource. */
	private String path;

	/**
	 * Create a new resource path.
	 *
	 * @param path path, prefixed by a "/"
	 */
	public ResourcePath(String path) {
		super();
		this.path = path;
		if (path == null) throw new IllegalArgumentException();
		// The empty path is accepted with no further checks.
		if (this.path.length() <= 0) return;
		if (path.charAt(0) != '/') throw new IllegalArgumentException();
		if (path.charAt(path.length() - 1) == '/') throw new IllegalArgumentException();
		// Codes 37 and 63 are '%' and '?', neither of which may appear.
		if (path.indexOf(37) >= 0) throw new IllegalArgumentException();
		if (path.indexOf(63) != -1) throw new IllegalArgumentException();
		if (path.length() > 255) throw new IllegalArgumentException();
		// Builds a Jid from the first segment; the result is discarded.
		firstSegment();
	}

	/**
	 * Get the first segment.
	 *
	 * @return first segment of resource path as a Jid, or null if there is
	 * none
	 */
	private Jid firstSegment() {
		// "/" alone has no segment.
		if (this.path.length() == 1) return null;
		String[] pathArray;
		pathArray = MiscUtils.split(this.path, '/');
		if (pathArray.length < 2) return null;
		return new Jid(pathArray[1]);
	}

	/**
	 * Is there exactly one segment.
	 *
	 * @return true if there is only one segment, otherwise false
	 */
	public final boolean isSingleSegment() {
		String[] pathArray;
		pathArray = MiscUtils.split(this.path, '/');
		int segmentCount;
		segmentCount = pathArray.length - 1;
		if (segmentCount == 1) return true;
		return false;
	}

	public final String toString() { return this.path; }

	public final int hashCode() { return this.path.hashCode(); }

	public final boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (obj.getClass() != getClass()) return false;
		final ResourcePath resource;
		resource = (ResourcePath) obj;
		// Equal paths need equal first segments as Jids; the remainder is then compared as plain
		// text.
		if (!RecordReader.objectsEqual(firstSegment(), resource.firstSegment())) return false;
		final int formatting;
		// Code 47 is '/'; the search starts at 1 to skip the leading one, so "/a/x/y" yields the
		// rest "/x/y".
		formatting = this.path.indexOf(47, 1);
		final int resourceFormatting;
		resourceFormatting = resource.path.indexOf(47, 1);
		if (formatting == -1 || resourceFormatting == -1) {
			// Two single-segment paths are equal once their first segments match; a single- and
			// multi-segment path never are.
			if (formatting == -1 && resourceFormatting == -1) return true;
			return false;
		}
		return this.path.substring(formatting).equals(resource.path.substring(resourceFormatting));
	}
}

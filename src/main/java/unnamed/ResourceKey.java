package unnamed;

/**
 * Stores a resource identifier.
 */
public class ResourceKey {

	/** Path. */
	private ResourcePath path;

	/** Text label. */
	private String label;

	/** Resource type. */
	private short kind;

	/**
	 * Create new resource identifier.
	 *
	 * @param path resource path
	 * @param label resource label
	 * @param kind resource kind
	 */
	public ResourceKey(ResourcePath path, String label, short kind) {
		if (path == null) {
			throw new NullPointerException("Path not defined");
		}
		// The kind must be 0 or 1, the same rule as ParseOptions mode.
		ParseOptions.checkMode(kind);
		this.path = path;
		this.label = label;
		this.kind = kind;
	}

	/**
	 * Get resource kind.
	 *
	 * @return resource kind
	 */
	public final short getKind() {
		return this.kind;
	}

	/**
	 * Get resource label.
	 *
	 * @return resource label.
	 */
	public final String getLabel() {
		return this.label;
	}

	/**
	 * Get resource path for this resource.
	 *
	 * @return resource path
	 */
	public final ResourcePath getPath() {
		return this.path;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Equality needs the runtime class to be exactly the one loaded by this name; any other
		// class compares unequal.
		if (obj.getClass() != (resourceKeyClass == null ? (resourceKeyClass = classForName("unnamed.ResourceKey")) : resourceKeyClass)) {
			return false;
		}
		final ResourceKey key;
		key = (ResourceKey) obj;
		if (key.kind == this.kind && RecordReader.objectsEqual((Object) this.label, (Object) key.label) && RecordReader.objectsEqual(this.path, key.path)) {
			return true;
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		int hash;
		// The path is never null, enforced by the constructor; a null label is left out of the
		// hash.
		hash = this.path.hashCode();
		if (this.label != null) {
			hash = hash * 31 + this.label.hashCode();
		}
		hash = hash * 31 + this.kind;
		return hash;
	}

	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	private static Class resourceKeyClass;
}

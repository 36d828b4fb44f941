package unnamed;

/**
 * Stores a bare JID together with a type, for use as a hashtable key.
 */
public final class TypedName {

	/** Name. */
	public Jid name;

	/** Type of name, 0 to 5. */
	public short type;

	/**
	 * Create a new typed name.
	 *
	 * @param name name
	 * @param type kind of name
	 */
	public TypedName(Jid name, short type) {
		// A null name is rejected before its parts are read.
		if (name == null) throw new NullPointerException();
		Jid canonicalName;
		canonicalName = name;
		StringBuffer canonicalNameBuffer;
		canonicalNameBuffer = new StringBuffer();
		// Only node and domain are copied, so names that agree on both give equal keys; without a
		// node only the domain is kept.
		if (canonicalName.node != null) canonicalNameBuffer.append(canonicalName.node).append('@');
		canonicalNameBuffer.append(canonicalName.domain);
		this.name = new Jid(canonicalNameBuffer.toString());
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				this.type = type;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	public final boolean equals(Object obj) {
		final TypedName name;
		return this == obj ? true : obj != null && getClass() == obj.getClass()
					&& this.type == (name = (TypedName) obj).type
					&& RecordReader.objectsEqual(this.name, name.name);
	}

	public final int hashCode() {
		int hash;
		hash = this.name == null ? 0 : this.name.hashCode();
		// Folds the type in after the name, e.g. 31 * nameHash + type.
		hash = hash * 31 + this.type;
		return hash;
	}
}

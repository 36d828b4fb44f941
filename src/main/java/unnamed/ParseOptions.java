package unnamed;

/**
 * Stores information about a field including its type.
 */
public final class ParseOptions {

	/** Label. */
	public String label;

	/** Description of field. */
	public String description;

	/** Depth. */
	public short depth;

	/** Type; 1, 3 or 4. */
	public short type;

	/** List of options. */
	public String[] options;

	/** List of aliases. */
	public String[] aliases;

	/** List of tags. */
	public String[] tags;

	/** Mode; 0 or 1. */
	public short mode;

	/** Create new field options. */
	public ParseOptions() {
		super();
		// Defaults are depth 1, type 1 and mode 0, all values the checks below accept.
		this.depth = 1;
		this.type = 1;
		this.options = null;
		this.aliases = null;
		this.tags = null;
		this.mode = 0;
	}

	/**
	 * Mutator for mode.
	 */
	public final void setMode(short mode) {
		checkMode(mode);
		this.mode = mode;
	}

	/**
	 * Mutator for depth; checks the current type first.
	 */
	public final void setDepth(short depth) {
		// Checks the type already held, not the new depth.
		checkType();
		this.depth = depth;
	}

	/**
	 * Mutator type; checks the current type first.
	 */
	public final void setType(short type) {
		// Checks the new type; an out-of-range value is rejected and the old type kept.
		final short old = this.type;
		this.type = type;
		try {
			checkType();
		} catch (IllegalArgumentException e) {
			this.type = old;
			throw e;
		}
	}

	/**
	 * Test type for a sane value.
	 */
	private void checkType() {
		switch (this.type) {
			case 1:
			case 3:
			case 4:
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Test mode for a sane value.
	 *
	 * @param mode input mode
	 */
	static final void checkMode(short mode) {
		// Also used by ResourceKey to limit its kind to 0 or 1.
		switch (mode) {
			case 0:
			case 1:
				break;
			default:
				throw new IllegalArgumentException();
		}
	}
}

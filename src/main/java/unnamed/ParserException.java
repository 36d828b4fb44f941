package unnamed;

/**
 * Parser exceptions.
 */
public final class ParserException extends Exception {

	/**
	 * Create new exception with a type.
	 *
	 * @param kind kind of exception, 0 to 3
	 */
	public ParserException(short kind) {
		// Only kinds 0 to 3 are accepted; nothing is stored.
		switch (kind) {
			case 0: break;
			case 1: break;
			case 2: break;
			case 3: break;
			default: throw new IllegalArgumentException("invalid parser exception: " + kind);
		}
	}
}

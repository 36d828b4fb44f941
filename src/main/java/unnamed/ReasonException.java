package unnamed;

/**
 * Reusable exception thrown when an error occurs.
 */
public final class ReasonException extends Exception {

	/**
	 * Create new fault with an integer reason.
	 *
	 * @param reason input reason
	 * @param detail input detail message (not used)
	 */
	private ReasonException(int reason, String detail) {
		// The detail is dropped and the message is null; callers read the integer from getReason
		// instead.
		super((String) null);
		this.reason = reason;
	}

	/**
	 * Create new exception with reason.
	 *
	 * @param reason integer reason
	 */
	public ReasonException(int reason) {
		this(reason, null);
	}

	/**
	 * Get reason.
	 *
	 * @return reason
	 */
	public final int getReason() {
		return this.reason;
	}

	public final String toString() {
		final StringBuffer s;
		s = new StringBuffer();
		// Only the reason number is reported.
		s.append("MbException[reason=").append(this.reason).append(']');
		return s.toString();
	}

	/** Reason for error. */
	private final int reason;
}

package unnamed;

/**
 * Class for reporting errors to the probe client. The degree of detail about a particular problem
 * is encoded in a "reason" code returned by {@link #getReason()}. <p>Reason codes range between 1
 * and 15.
 */
public final class ProbeException extends Exception  {
	
	/** Highest valid reason code. */
	private static final int REASON_MASK = 15;

	/**
	 * Reason for the current exception. Valid values are in range from 1 to {@link #REASON_MASK}.
	 */
	private final int reason;

	/**
	 * Constructs an exception based on the reason code. The detail message is not used.
	 *
	 * @param reason the reason code for the current exception (in range from 1 to
	 *            {@link #REASON_MASK})
	 * @param msg the detail message
	 */
	private ProbeException(final int reason, final String msg) {
		// The detail message is always null, so toString() prints only the reason, e.g.
		// "ProbeException[reason=10]".
		super((String) null);

		// REASON_MASK is an upper bound, not a bit mask: 1 to 15 are accepted, while 0 or 16 throw
		// IllegalArgumentException during construction.
		if (reason > 0 && reason <= REASON_MASK) {
			this.reason = reason;
		} else {
			throw new IllegalArgumentException("ProbeException: Illegal reason: " + reason);
		}
	}

	/**
	 * Constructs an exception based on the reason code.
	 *
	 * @param reason the reason code for the current exception (in range from 1 to
	 *            {@link #REASON_MASK})
	 */
	public ProbeException(final int reason) {
		this(reason, null);
	}

	/**
	 * Returns a reason code for the exception, which may increase the degree of detail over the
	 * standard exception hierarchy.
	 *
	 * @return the exact reason for the current exception, in range from 1 to
	 *         {@link #REASON_MASK}
	 */
	public int getReason() {
		return this.reason;
	}

	/**
	 * Generates a full textual presentation of the current exception.
	 *
	 * @return a text representation of the reason and detail message
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ProbeException").append("[reason=");
		sb.append(this.reason).append(']');

		String msg = getMessage();

		if (msg != null && msg.length() > 0) {
			sb.append(":").append(msg);
		}
 
		return sb.toString();
	}
}

package unnamed;

/**
 * Checked exception for protocol-level failures, with or without a message.
 */
public final class ProtocolException extends Exception {
	public ProtocolException() {
	}

	public ProtocolException(String paramString) {
		super(paramString);
	}

	public ProtocolException(String paramString, Throwable paramThrowable) {
		super(paramString);
	}
}

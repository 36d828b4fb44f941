package unnamed;

/**
 * Checked exception for protocol-level failures, with or without a message. Thrown when the
 * Conv-BEB stream holds an unexpected or malformed element.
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

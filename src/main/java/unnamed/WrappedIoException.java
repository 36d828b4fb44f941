package unnamed;

/**
 * An IOException carried as an unchecked exception.
 */
public final class WrappedIoException extends RuntimeException {

	public WrappedIoException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

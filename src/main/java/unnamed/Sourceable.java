package unnamed;

/**
 * Something that opens a stream without checked exceptions.
 */
public interface Sourceable {

	/**
	 * Opens a new stream; a failure is a WrappedIoException.
	 */
	Stream openUnchecked();

}

package unnamed;

import java.io.IOException;

/**
 * Something that opens a stream.
 */
public interface Openable {

	/**
	 * Opens a new stream.
	 */
	Stream open() throws IOException;

}

package unnamed;

/**
 * A stream with its own buffer and settings.
 */
public final class BufferedStream implements Stream {

	private final byte[] buffer;
	private final Object settings;

	public BufferedStream(final int bufferSize, final Object settings) {
		this.buffer = new byte[bufferSize];
		this.settings = settings;
	}
}

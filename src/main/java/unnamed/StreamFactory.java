package unnamed;

import java.io.IOException;

/**
 * Each open returns a new BufferedStream built from the configured buffer size and settings.
 */
public class StreamFactory
	implements Openable, Sourceable
{
	final StreamConfig config;
	final int bufferSize;
	
	/**
	 * Creates a new stream factory.
	 * 
	 * @param bufferSize the size of the buffer that the
	 * {@link BufferedStream} that the factory opens uses.
	 * 
	 * @param config the stream settings to use.
	 */
	StreamFactory(int bufferSize, StreamConfig config)
	{
		this.bufferSize = bufferSize;
		this.config = config;
	}
	
	/**
	 * Opens the stream.
	 * @return a new {@link BufferedStream}.
	 * @throws IOException if the stream cannot be opened.
	 */
	public Stream open()
		throws IOException
	{
		// Settings are fetched from config on every call, not once at construction.
		return new BufferedStream(bufferSize, config.getSettings());
	}
	
	/**
	 * A shortcut to:
	 * <pre><code>
	 *    try
	 *    {
	 *       return open();
	 *    }
	 *    catch(IOException x)
	 *    {
	 *       throw new WrappedIoException(x.getMessage(), x);
	 *    }
	 * </code></pre>
	 * @return a new {@link BufferedStream}
	 * @throws WrappedIoException if the stream cannot be opened.
	 */
	public Stream openUnchecked()
	{
		try
		{
			return open();
		}
		catch(IOException x)
		{
			// The original exception stays as the cause, so callers without a throws clause still
			// see it.
			throw new WrappedIoException(x.getMessage(), x);
		}
	}
}

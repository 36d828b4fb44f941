package unnamed;

/**
 * Reads a zlib stream (RFC 1950) through a StreamBuffer: the two header bytes, the DEFLATE blocks
 * through a BlockInflater, then the Adler-32 of the output in four bytes, high byte first.
 */
final class Transformer
{
	private static final int METHOD = 0;
	private static final int FLAGS = 1;
	private static final int BLOCKS = 2;
	private static final int CHECK = 3;
	private static final int DONE = 4;
	private static final int BAD = 5;

	private int mode;
	private int method;
	private int windowBits;
	private BlockInflater blocks;
	/**
	 * The checksum of the output, taken when the last block ends, and the one read after it.
	 */
	private final long[] computed = new long[1];
	private long expected;
	private int checkBytes;

	Transformer()
	{
	}

	/**
	 * Starts a stream whose window is 1 << windowBits bytes, and clears the totals.
	 */
	final int init(StreamBuffer z, int windowBits)
	{
		z.timestamp = 0L;
		z.bytesCopied = 0L;
		z.name = null;
		this.windowBits = windowBits;
		blocks = new BlockInflater(z, this, 1 << windowBits);
		mode = METHOD;
		expected = 0L;
		checkBytes = 0;
		return 0;
	}

	/**
	 * Inflates input from z.tempBuffer (z.limit bytes from z.length) into z.buffer (z.remaining
	 * bytes from z.offset) as far as both allow. Returns 0 after progress, 1 at the end of the
	 * stream, -5 when nothing could be done, and -3 on bad data, with the message in z.name.
	 */
	static int transform(StreamBuffer z, int flush)
	{
		Transformer t = z.transformer;
		int r = -5;
		while(true)
		{
			switch(t.mode)
			{
			case BLOCKS:
				r = t.blocks.inflate(z, r);
				if(r == -3)
					t.mode = BAD;
				if(r != 1)
					return r;
				t.blocks.reset(z, t.computed);
				t.mode = CHECK;
				r = 0;
				break;

			case DONE:
				return 1;

			case BAD:
				return -3;

			default:
				// The header and the checksum are taken a byte at a time.
				if(z.limit == 0)
					return r;
				r = 0;
				int b = z.tempBuffer[z.length++] & 0xff;
				z.limit--;
				z.timestamp++;
				if(t.mode == METHOD)
				{
					t.method = b;
					t.mode = FLAGS;
					if((b & 0xf) != 8)
						return bad(t, z, "unknown compression method");
					if((b >> 4) + 8 > t.windowBits)
						return bad(t, z, "invalid window size");
				}
				else if(t.mode == FLAGS)
				{
					t.mode = BLOCKS;
					if(((t.method << 8) + b) % 31 != 0)
						return bad(t, z, "incorrect header check");
					if((b & 0x20) != 0)
						return bad(t, z, "preset dictionary not supported");
				}
				else
				{
					t.expected = t.expected << 8 | b;
					if(++t.checkBytes == 4)
					{
						if(t.expected != t.computed[0])
							return bad(t, z, "incorrect data check");
						t.mode = DONE;
					}
				}
				break;
			}
		}
	}

	private static int bad(Transformer t, StreamBuffer z, String message)
	{
		t.mode = BAD;
		z.name = message;
		return -3;
	}
}

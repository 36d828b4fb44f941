package unnamed;

/**
 * The compressing side of a StreamBuffer: data holds count pending output bytes from position.
 * Only inflating is done (see Transformer), so no StreamBuffer is given a source.
 */
abstract class Source
{
	int count;
	byte[] data;
	int position;

	abstract int read(StreamBuffer z, int flush);
}

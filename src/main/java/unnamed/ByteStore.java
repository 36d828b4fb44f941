package unnamed;

/**
 * A message digest: bytes written in, size() bytes of digest read out, after which it starts anew.
 */
public interface ByteStore {
	void write(byte[] in, int offset, int length);

	int size();

	void readInto(byte[] out, int offset);
}

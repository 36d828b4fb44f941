package unnamed;

/**
 * A padded, buffered block cipher: output of processBytes, then the rest from finish.
 */
public interface BufferedCipher {
	void init(boolean encrypt, CipherKey key);

	int getOutputSize(int length);

	int processBytes(byte[] in, int offset, int length, byte[] out, int outOffset);

	int finish(byte[] out, int outOffset) throws Exception;
}

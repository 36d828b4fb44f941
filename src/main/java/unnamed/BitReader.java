/*
 * Holds the bit-reading state that MiscUtils.toBase32 reads and advances directly to split bytes
 * into 5-bit groups; parseNodeType maps a text value to 1 or 0.
 */
package unnamed;

/**
 * Reads a byte array in fixed-width groups of bits.
 */
public class BitReader {
	byte[] data;

	int bitWidth;

	int mask;

	int buffer = 0;

	int pos = 0;

	int bitCount = 0;

	public BitReader(byte[] src, int len) {
		this.data = src;
		this.bitWidth = 5;
		this.mask = (MiscUtils.powerOfTwo(2, bitWidth)) - 1;
	}
	
	public BitReader(){
		
	}

	public static int parseNodeType(String data) {
		if ("collection".equalsIgnoreCase(data))
			return 1;
		if ("leaf".equalsIgnoreCase(data))
			return 0;
		return 0;
	}
}

/*
 * Stores a growable set of bit flags, packed 64 per long word, with lookup, automatic growth on
 * set, value equality and a big-endian byte encoding. wordCount is the logical length in words and
 * can be smaller than the allocated array. Spare words at the end are always zero, so they never
 * change get, equals or hashCode.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitSet
{
	/**
	 * Bit i lives in word i >> 6, at position i & 63 within that word.
	 */
	private long[] bits;
	private int wordCount;
	
	public BitSet(long size)
	{
		super();
		bits = new long[wordsFor(size)];
		wordCount = bits.length;
	}
	
	public BitSet() { this(64L); }
	
	public final boolean get(int index)
	{
		int i;
		boolean flag;
		
		flag = false;
		// An index past the allocated array reads as false instead of throwing.
		i = index >> 6;
		if(i < bits.length)
			flag = ((bits[i] & 1L << (index & 0x3f)) != 0L) ? true : false;
		return flag;
	}
	
	public final void set(long index)
	{
		int wordIndex = (int) (index >> 6);
		// Growth example: with one allocated word, set(200) needs word 3. wordCount becomes 4,
		// wordsFor(201) is 4, and the new array gets (4 >> 3) + 3 + 4 = 7 words.
		if(wordIndex >= wordCount)
		{
			wordCount = wordIndex + 1;
			long l = index + 1L;
			int newSize = wordsFor(l);
			if(bits.length < newSize)
			{
				long[] newBits = bits;
				if(newBits.length < newSize)
				{
					// grow with some spare room beyond the required size
					long[] grown = new long[(newSize >> 3) + (newSize < 9 ? 3 : 6) + newSize];
					System.arraycopy(newBits, 0, grown, 0, newBits.length);
					newBits = grown;
				}
				bits = newBits;
			}
		}
		bits[wordIndex] |= 1L << ((int) index & 0x3f);
	}
	
	/**
	 * Gives the ceiling of n / 64 for positive n: 64 gives 1 and 65 gives 2.
	 */
	private static int wordsFor(long n) { return (int) ((n - 1L >>> 6) + 1L); }
	
	public final boolean equals(Object obj)
	{
		if(this == obj) return true;
		if(!(obj instanceof BitSet)) return false;
		BitSet set1 = this;
		BitSet set2 = (BitSet) obj;
		// Swaps the pair so that set1 has the larger wordCount; set1's extra words must all be
		// zero for the sets to be equal.
		if(set2.wordCount > wordCount)
		{
			BitSet temp = set1;
			set1 = set2;
			set2 = temp;
		}
		for(int i = set1.wordCount - 1; i >= set2.wordCount; --i)
			if(set1.bits[i] != 0L) return false;
		
		for(int j = set2.wordCount - 1; j >= 0; --j)
			if(set1.bits[j] != set2.bits[j]) return false;
		
		return true;
	}
	
	public final int hashCode()
	{
		long h = -1737092556L;
		int i = bits.length;
		while(i > 0 && bits[i - 1] == 0L) --i;
		// XORs each word, from the highest down, into a fixed seed, then rotates the accumulator
		// left by one bit.
		while(--i >= 0)
			
			h = (h ^= bits[i]) << 1 | h >>> 63;
		// Folds the high 32 bits of the accumulator into the low 32 bits.
		return (int) (h >> 32 ^ h);
	}
	
	public final byte[] toBytes()
	{
		byte bytes[] = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try
		{
			// Output is bits.length * 8 bytes, each word written big-endian, spare words included.
			baos = new ByteArrayOutputStream(bits.length << 3);
			dos = new DataOutputStream(baos);
			for(int i = 0; i < bits.length; i++)
				
				dos.writeLong(bits[i]);
			dos.flush();
		}
		catch(IOException x) {}
		finally
		{
			FileUtil.closeQuietly(dos);
			FileUtil.closeQuietly(baos);
		}
		bytes = baos.toByteArray();
		return bytes;
	}
	
	public static BitSet fromBytes(byte bytes[])
	{
		BitSet set = new BitSet();
		// Trailing bytes beyond a multiple of eight are dropped, so 20 bytes give 2 words.
		set.bits = new long[bytes.length / 8];
		set.wordCount = set.bits.length;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		bais = new ByteArrayInputStream(bytes);
		dis = new DataInputStream(bais);
		try
		{
			for(int i = 0; i < bytes.length / 8; i++)
				set.bits[i] = dis.readLong();
		}
		catch(IOException x) {}
		finally
		{
			FileUtil.closeQuietly((InputStream) dis);
			FileUtil.closeQuietly(bais);
		}
		return set;
	}
}

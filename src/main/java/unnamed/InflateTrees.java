package unnamed;

/**
 * Builds the Huffman decoding tables that BlockInflater and InflateCodes read. A table is indexed
 * by the next bits of input, least significant bit first, and each entry is three ints: the
 * operation, the bits the code takes at this level, and a value. Operation 0 is a literal whose
 * value is the symbol; 16 plus n is a length or distance base followed by n extra bits; 96 (32 and
 * 64) ends the block; 64 alone is an invalid code; any other operation is the width in bits of a
 * sub-table that starts value entries after the entry itself.
 */
final class InflateTrees
{
	/**
	 * Bases and extra bits of the length codes 257 to 285 and of the distance codes 0 to 29.
	 */
	private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
	private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
	private static final int[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
	private static final int[] DISTANCE_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

	/**
	 * The tables of the fixed code (RFC 1951, 3.2.6), built on first use.
	 */
	private static int[] fixedLiterals;
	private static int[] fixedDistances;

	/**
	 * Entries used so far in the caller's table space.
	 */
	private final int[] used = new int[1];

	InflateTrees()
	{
	}

	/**
	 * The fixed code: 9 root bits for literal/lengths, 5 for distances, each in a table of its own
	 * starting at index 0.
	 */
	static synchronized int fixedTrees(int[] bl, int[] bd, int[][] tl, int[][] td)
	{
		if(fixedLiterals == null)
		{
			int[] lens = new int[288];
			for(int i = 0; i < 288; i++)
				lens[i] = i < 144 ? 8 : (i < 256 ? 9 : (i < 280 ? 7 : 8));
			int[] bits = {9};
			fixedLiterals = new int[3 * 512];
			build(lens, 0, 288, 257, LENGTH_BASE, LENGTH_EXTRA, bits, new int[1], fixedLiterals, new int[1], true);
			// Distance codes 30 and 31 complete the code; they decode as invalid.
			for(int i = 0; i < 32; i++)
				lens[i] = 5;
			bits[0] = 5;
			fixedDistances = new int[3 * 32];
			build(lens, 0, 32, 0, DISTANCE_BASE, DISTANCE_EXTRA, bits, new int[1], fixedDistances, new int[1], true);
		}
		bl[0] = 9;
		bd[0] = 5;
		tl[0] = fixedLiterals;
		td[0] = fixedDistances;
		return 0;
	}

	/**
	 * The code-length code of a dynamic block: 19 lengths, with bb[0] as the most root bits (7,
	 * the longest such code, so the table has one level). The table goes into hp at tb[0].
	 */
	final int buildCodeLengthTree(int[] lens, int[] bb, int[] tb, int[] hp, StreamBuffer z)
	{
		used[0] = 0;
		int result = build(lens, 0, 19, 19, null, null, bb, tb, hp, used, false);
		return check(result, "dynamic bit lengths tree", z);
	}

	/**
	 * The literal/length code (nl lengths) and the distance code (the nd lengths after them) of a
	 * dynamic block, both into hp. bl[0] and bd[0] ask for the root bits and return those used;
	 * tl[0] and td[0] return where the tables start.
	 */
	final int buildTrees(int nl, int nd, int[] lens, int[] bl, int[] bd, int[] tl, int[] td, int[] hp, StreamBuffer z)
	{
		used[0] = 0;
		int result = check(build(lens, 0, nl, 257, LENGTH_BASE, LENGTH_EXTRA, bl, tl, hp, used, true), "literal/length tree", z);
		if(result != 0)
			return result;
		return check(build(lens, nl, nd, 0, DISTANCE_BASE, DISTANCE_EXTRA, bd, td, hp, used, true), "distance tree", z);
	}

	/**
	 * Turns a build result into the inflater's codes: -3 for bad lengths, -4 when the table space
	 * ran out, each with its message in z.name.
	 */
	private static int check(int result, String tree, StreamBuffer z)
	{
		if(result == 1)
			z.name = "oversubscribed " + tree;
		else if(result == 2)
			z.name = "incomplete " + tree;
		else if(result == 3)
			z.name = "no room for the " + tree;
		return result == 0 ? 0 : (result == 3 ? -4 : -3);
	}

	/**
	 * Builds the table of the n code lengths lens[off..off+n) into hp, from entry used[0] on.
	 * Symbols below simple are literals (256 ends the block); a later symbol s stands for
	 * base[s-simple] with extra[s-simple] extra bits, or is invalid past the end of base. bits[0]
	 * gives the most root bits and returns those used; start[0] returns the root table's entry
	 * index. Returns 0, 1 when the lengths oversubscribe the code, 2 when they leave it
	 * incomplete (allowed, where allowIncomplete, for a code of at most one 1-bit symbol) and 3
	 * when hp is too small.
	 */
	private static int build(int[] lens, int off, int n, int simple, int[] base, int[] extra, int[] bits, int[] start, int[] hp, int[] used, boolean allowIncomplete)
	{
		int[] count = new int[16];
		for(int i = 0; i < n; i++)
			count[lens[off + i]]++;
		int max = 15;
		while(max > 0 && count[max] == 0)
			max--;
		int min = 1;
		while(min < max && count[min] == 0)
			min++;
		// Each length takes its share of the code space: left is what a code of length len
		// still has free, e.g. 2 codes of length 1 leave 0.
		int left = 1;
		for(int len = 1; len <= 15; len++)
		{
			left = (left << 1) - count[len];
			if(left < 0)
				return 1;
		}
		if(left > 0 && !(allowIncomplete && max <= 1))
			return 2;
		int root = bits[0] > max ? max : bits[0];
		if(root < min || root == 0)
			root = max == 0 ? 1 : min;
		// Symbols in code order: by length, then by symbol.
		int[] next = new int[16];
		for(int len = 1; len < 15; len++)
			next[len + 1] = next[len] + count[len];
		int[] sorted = new int[n];
		int total = 0;
		for(int i = 0; i < n; i++)
			if(lens[off + i] != 0)
			{
				sorted[next[lens[off + i]]++] = i;
				total++;
			}
		// The first code of each length, counting codes from the most significant bit.
		int[] code = new int[16];
		for(int len = 2; len <= 15; len++)
			code[len] = (code[len - 1] + count[len - 1]) << 1;
		int rootStart = used[0];
		if(!claim(hp, used, 1 << root))
			return 3;
		int sub = -1;
		int subStart = 0;
		int subBits = 0;
		for(int i = 0; i < total; i++)
		{
			int symbol = sorted[i];
			int len = lens[off + symbol];
			int reversed = 0;
			for(int c = code[len]++, j = 0; j < len; j++, c >>= 1)
				reversed = (reversed << 1) | (c & 1);
			int op;
			int value;
			if(symbol < simple)
			{
				op = symbol < 256 ? 0 : 96;
				value = symbol;
			}
			else if(symbol - simple < base.length)
			{
				op = 16 + extra[symbol - simple];
				value = base[symbol - simple];
			}
			else
			{
				op = 64;
				value = 0;
			}
			if(len <= root)
			{
				fill(hp, rootStart, reversed, len, root, op, len, value);
			}
			else
			{
				int low = reversed & ((1 << root) - 1);
				// The codes sharing a root entry come one after another, so a new one opens the
				// next sub-table. It is as wide as the codes still to come that share it need.
				if(low != sub)
				{
					sub = low;
					subBits = len - root;
					int free = 1 << subBits;
					while(subBits + root < max)
					{
						free -= count[subBits + root];
						if(free <= 0)
							break;
						subBits++;
						free <<= 1;
					}
					subStart = used[0];
					if(!claim(hp, used, 1 << subBits))
						return 3;
					int entry = (rootStart + low) * 3;
					hp[entry] = subBits;
					hp[entry + 1] = root;
					hp[entry + 2] = subStart - (rootStart + low);
				}
				fill(hp, subStart, reversed >>> root, len - root, subBits, op, len - root, value);
			}
			count[len]--;
		}
		bits[0] = root;
		start[0] = rootStart;
		return 0;
	}

	/**
	 * Takes size entries from the table space, all invalid until filled. False when they don't
	 * fit.
	 */
	private static boolean claim(int[] hp, int[] used, int size)
	{
		if((used[0] + size) * 3 > hp.length)
			return false;
		for(int i = used[0] * 3; i < (used[0] + size) * 3; i += 3)
		{
			hp[i] = 64;
			hp[i + 1] = 0;
			hp[i + 2] = 0;
		}
		used[0] += size;
		return true;
	}

	/**
	 * A code of len bits in a table of width bits fills every entry whose low len bits are the
	 * code.
	 */
	private static void fill(int[] hp, int tableStart, int code, int len, int width, int op, int bits, int value)
	{
		for(int i = code; i < 1 << width; i += 1 << len)
		{
			int entry = (tableStart + i) * 3;
			hp[entry] = op;
			hp[entry + 1] = bits;
			hp[entry + 2] = value;
		}
	}
}

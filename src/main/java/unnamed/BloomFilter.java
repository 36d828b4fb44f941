/*
 * Keeps a fixed-size Bloom filter of strings and saves it to the file at FileUtil.basePath plus
 * the key after each accepted add. The constructor sizes the bit set from capacity and
 * bitsPerElement, then tries to load the saved state. add and contains map each string to one bit
 * per hash number through hash and bitMask, so they must use the same settings. save and load
 * share one layout: a header of version, bits per element, hash count and insert count, then the
 * length-prefixed set bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BloomFilter {

    /**
     * Written into the file header and compared on load, so changing this or numHashes makes
     * existing files fail the check and get deleted.
     */
    private static final int bitsPerElement = 12;
    private static final int numHashes = 20;
    /**
     * Filled once from a fixed seed, so hashes match in every run and saved filters stay usable;
     * hash reads 256 entries per hash number, so numbers 0 to 19 use entries 0 to 5119.
     */
    private static final long[] hashTable;
    private static final long poly = 7664345821815920749L;

    private int insertCount = 0;
    private int capacity = 128;

    private static long hash(String val, int hashIndex) {

        long retval = -4953706369002393500L;
        long[] hashTable = BloomFilter.hashTable;
        // Each char is mixed in twice, low byte then high byte; each step multiplies by poly and
        // XORs an entry from this hash number's 256-entry slice.
        int base = (hashIndex << 8);

        for (int i = 0, len = val.length(); i < len; i++) {
            char ch = val.charAt(i);
            retval = (long) (retval * poly) ^ hashTable[base + (ch & 0xff)];
            retval = (long) (retval * poly) ^ hashTable[base + ((ch >>> 8) & 0xff)];
        }

        return retval;
    }

    static {
        hashTable = new long[6400];
        int n = hashTable.length;

        long val = 6074001001750140548L;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 31; j++) {
                val = val ^ (val >>> 7);
            }
            val = (long) (val ^= (val << 11));
            val = val ^ (val >>> 10);
            hashTable[i] = val;
        }
    }

    private BitSet bits = null;
    private final int numHashesPerItem;
    private final int bitMask;

    private String key = null;

    public BloomFilter() {
        this(0, 12, 20, "");
    }

    public BloomFilter(String str) {
        this(0, 12, 20, str);
    }

    private BloomFilter(int filterSize, int arraySize, int maxElements, String str) {

        // The maxElements argument is replaced by capacity, so every instance reserves 128 * 12 =
        // 1536 bits.
        maxElements = capacity;
        key = str;

        // reserve bitsPerElement bits for each element that may be inserted
        int filterBits = maxElements * bitsPerElement;

        if (filterBits >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Bloom filter would be too big");
        }

        // round up to next power of two
        int size = 4;
        // With 1536 bits the loop stops at size 11, because 1 << 10 = 1024 is too small and 2048
        // is enough; bitMask then becomes 2047.
        while ((1 << size) < filterBits) {
            size++;
        }

        // If the load fails or is rejected, bits stays null and an empty set is created below.
        if (!MiscUtils.isBlank(str)) {
            bits = load(str);
        }
        if (bits == null) {
            bits = new BitSet(1 << size);
        }

        this.numHashesPerItem = numHashes;

        this.bitMask = (1 << size) - 1;
    }

    public final boolean add(String val) {
        boolean result = false;
        // The count grows on every call, even when full, but bits are set only for the first
        // capacity calls; the result tells whether the filter was saved.
        if (insertCount++ < capacity) {
            for (int i = 0; i < numHashesPerItem; ++i) {
                // The cast keeps the low 32 bits and the mask keeps the low 11, giving an index
                // from 0 to 2047.
                int h = (int) hash(val, i) & bitMask;
                bits.set(h);
            }

            result = save();
        }
        return result;
    }

    public final boolean contains(String val) {
        for (int i = 0; i < numHashesPerItem; ++i) {
            int h = (int) hash(val, i) & bitMask;
            if (!bits.get(h)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isFull() {
        if (this.insertCount >= this.capacity) {
            return true;
        }
        return false;
    }

    /**
     * Removes only the saved file; the bits and count in memory are unchanged.
     */
    public final void delete() {
        String path = FileUtil.basePath + key;
        FileUtil.deletePath(path);
    }

    private BitSet load(String key) {
        BitSet result = null;
        ByteArrayInputStream ba = null;
        DataInputStream byteReader = null;
        try {
            String name = FileUtil.basePath + key;
            byte[] bytes = readBytes(name);
            if (bytes != null) {
                ba = new ByteArrayInputStream(bytes);
                byteReader = new DataInputStream(ba);
                int version = byteReader.readInt();
                int mbsz = byteReader.readInt();
                int nh = byteReader.readInt();
                // The count is taken from the file only when the header check below accepts it.
                int count = byteReader.readInt();

                // A version above 1 or different constants make the file invalid; it is deleted
                // and the filter starts empty.
                if ((version <= 1) && (mbsz == BloomFilter.bitsPerElement) && (nh == BloomFilter.numHashes)) {
                    int n = byteReader.readInt();
                    byte[] b = new byte[n];
                    byteReader.read(b);
                    result = BitSet.fromBytes(b);
                    insertCount = count;
                } else {
                    name = FileUtil.basePath + key;
                    FileUtil.deletePath(name);
                }
            }
        } catch (IOException x) {
        } finally {
            FileUtil.closeQuietly(byteReader);
            FileUtil.closeQuietly(ba);
        }
        return result;
    }

    private boolean save() {
        boolean result = false;
        ByteArrayOutputStream ba = null;
        DataOutputStream byteWriter = null;
        try {
            ba = new ByteArrayOutputStream();
            byteWriter = new DataOutputStream(ba);
            byteWriter.writeInt(1);    // version
            byteWriter.writeInt(BloomFilter.bitsPerElement);
            byteWriter.writeInt(BloomFilter.numHashes);
            byteWriter.writeInt(insertCount);

            byte[] b = bits.toBytes();
            byteWriter.writeInt(b.length);
            byteWriter.write(b);

            byteWriter.flush();
            result = this.store(ba.toByteArray());
        } catch (IOException x) {
        } finally {
            FileUtil.closeQuietly(byteWriter);
            FileUtil.closeQuietly(ba);
        }

        return result;
    }

    private boolean store(byte[] data) {
        boolean ret = false;
        try {
            ret = FileUtil.writeFileBytes(FileUtil.basePath + key, data);
        } catch (IOException x) {
        }
        return ret;
    }

    private static byte[] readBytes(String fname) {
        byte[] ret = null;
        try {
            ret = FileUtil.readFileBytes(fname);
        } catch (IOException x) {
        }
        return ret;
    }
}

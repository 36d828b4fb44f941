/*
 * Decodes DEFLATE-format blocks from queue.tempBuffer into a circular window, and flush copies
 * window bytes out to queue.buffer. inflate is a resumable state machine in which mode selects the
 * step: block header, stored length check, stored copy, table header, code-length codes, literal
 * and distance lengths, compressed data through InflateCodes, final drain, done, or error.
 * Whenever input or output space runs out, it saves its bit buffer, bit count and positions into
 * fields and the queue, so the next call continues where it stopped. writePos and readPos split
 * the window between decoding and flushing. When checker is non-null, every flushed byte feeds a
 * running Adler32Checksum value kept in check and queue.size.
 */
package unnamed;

final class BlockInflater {
    /**
     * codes decodes compressed data once init has given it tables; trees builds those tables into
     * tree.
     */
    private InflateCodes codes = new InflateCodes();
    private InflateTrees trees = new InflateTrees();
    /**
     * Running checksum over flushed bytes, copied into queue.size after each update.
     */
    private long check;
    /**
     * Current decoder step, 0 to 9 as handled in inflate; 9 returns -3 on every call until reset.
     */
    private int mode;
    /**
     * Bytes of the current stored block still to copy.
     */
    private int left;
    /**
     * The 14 header bits of a dynamic block, kept so later steps can recompute the code counts
     * from them.
     */
    private int table;
    /**
     * Next slot to fill in modes 4 and 5.
     */
    private int index;
    /**
     * Code lengths being collected; reused across blocks and set to null after a bad table.
     */
    private int[] blens;
    /**
     * bb and tb are one-element out-parameters for trees: bb[0] carries the lookup bit width in
     * and out, and tb[0] the start entry of the code-length table in tree.
     */
    private int[] bb = new int[1];
    private int[] tb = new int[1];
    /**
     * Circular output window; bytes from readPos up to writePos, wrapping at windowSize, are
     * decoded but not yet flushed.
     */
    byte[] window;
    /**
     * Unconsumed input bits, lowest first: the low bitCount bits of bitBuffer are valid.
     */
    int bitCount;
    int bitBuffer;
    /**
     * Next window index to decode into; it may equal windowSize until flush wraps it to 0.
     */
    int writePos;
    int readPos;
    /**
     * Entries of three ints each, shared by the code-length table and the literal and distance
     * tables.
     */
    private int[] tree;
    int windowSize;
    /**
     * Only tested against null; a non-null value turns on checksum updates in reset and flush.
     */
    private Object checker;
    private int last;
    /**
     * MASKS[n] keeps the low n bits; for example, MASKS[5] is 31, binary 11111.
     */
    private static final int[] MASKS = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
    /**
     * The i-th 3-bit code-length value read goes into blens[BORDER_ORDER[i]]; positions not
     * reached are zeroed afterwards.
     */
    private static int[] BORDER_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * Allocates a window of size bytes and a tree of 4320 ints, then resets to mode 0.
     */
    BlockInflater(StreamBuffer queue, Object anything, int size) {
        tree = new int[4320];
        window = new byte[size];
        this.windowSize = size;
        this.checker = anything;
        this.mode = 0;
        this.reset(queue, null);
    }

    /**
     * Hands the old checksum back through bytes[0] when bytes is given. It drops any InflateCodes
     * state left from mode 6 and empties the bit buffer and window positions. With a checker,
     * check and queue.size restart at the value adler32 gives for no data.
     */
    final void reset(StreamBuffer queue, long[] bytes) {
        if (bytes != null) {
            bytes[0] = check;
        }
        if (mode == 6) {
            InflateCodes cs = codes;
            cs.reset();
        }
        this.mode = 0;
        this.bitCount = 0;
        this.bitBuffer = 0;
        this.writePos = 0;
        this.readPos = 0;
        if (checker != null) {
            Adler32Checksum aChecker = queue.queue;
            check = Adler32Checksum.adler32(0, null, 0, 0);
            queue.size = check;
        }
    }

    /**
     * Works on local copies: p is the input index, n the input bytes left, b and k the bit buffer
     * and count, q the write index, and m the window bytes writable before q meets readPos or the
     * window end. Every return first stores these back and adds the bytes consumed to
     * queue.timestamp. It then ends in flush, whose result is returned: 1 when the last block is
     * decoded and drained, -3 for corrupt data, -2 for an unknown mode, and otherwise the progress
     * result.
     */
    final int inflate(StreamBuffer queue, int timeout) {
        int b;
        int k;
        int p;
        int n;
        int q;
        int m;
        p = queue.length;
        n = queue.limit;
        k = bitCount;
        b = bitBuffer;
        q = writePos;
        // Stopping one short of readPos keeps a full window distinct from an empty one. For
        // example, with windowSize 100, q=10 and readPos=40 give m=29, while q=60 and readPos=40
        // give m=40, up to the end.
        m = q < readPos ? readPos - q - 1 : windowSize - q;
        while (true) {
            int t;
            switch (this.mode) {
                case 0:
                    // Refills take one byte at a time into b above the k bits already held, and
                    // suspend when no input is left.
                    while (k < 3) {
                        if (n != 0) {
                            // Once any byte is read, timeout becomes 0, so a later suspend reports
                            // progress instead of the caller's value.
                            timeout = 0;
                        } else {
                            this.bitBuffer = b;
                            bitCount = k;
                            queue.limit = n;
                            queue.timestamp += (long)(p - queue.length);
                            queue.length = p;
                            writePos = q;
                            return flush(queue, timeout);
                        }
                        n--;
                        b |= (queue.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }
                    // Bit 0 marks the last block, and bits 1-2 select stored, fixed, dynamic, or
                    // the rejected type 3.
                    t = (b & 7);
                    last = t & 1;
                    switch (t >>> 1) {
                        case 0:
                            b >>>= (3);
                            k -= (3);
                            // Stored data starts on a byte boundary, so the rest of the current
                            // byte is dropped too. For example, k=8 after a one-byte refill leaves
                            // 5 bits once 3 are dropped, and t=5 discards them.
                            t = k & 7;
                            b >>>= t; k -= t;
                            mode = 1;
                            break;
                        case 1:
                            int[] bl = new int[1];
                            int[] bd = new int[1];
                            int[][] tl = new int[1][];
                            int[][] td = new int[1][];
                            // Fixed blocks use prebuilt tables from InflateTrees and go straight
                            // to code decoding.
                            InflateTrees.fixedTrees(bl, bd, tl, td);
                            codes.init(bl[0], bd[0], tl[0], 0, td[0], 0);
                            b >>>= (3);
                            k -= (3);
                            mode = 6;
                            break;
                        case 2:
                            b >>>= (3);
                            k -= (3);
                            mode = 3;
                            break;
                        case 3:
                            b >>>= (3);
                            k -= (3);
                            mode = 9;
                            queue.name = "invalid block type";
                            timeout = -3;
                            this.bitBuffer = b;
                            this.bitCount = k;
                            queue.limit = n;
                            queue.timestamp += (long)(p - queue.length);
                            queue.length = p;
                            writePos = q;
                            return flush(queue, timeout);
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Needs 32 bits: LEN in the low 16 and its one's complement in the high 16.
                    // For example, LEN 5 must pair with 0xFFFA, whose complement masked to 16 bits
                    // is 5.
                    while (k < (32)) {
                        if (n != 0) {
                            timeout = 0;
                        } else {
                            bitBuffer = b;
                            bitCount = k;
                            queue.limit = n;
                            queue.timestamp += (long)(p - queue.length);
                            queue.length = p;
                            writePos = q;
                            return flush(queue, timeout);
                        }
                        n--;
                        b |= (queue.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }
                    if ((((~b) >>> 16) & 0xffff) != (b & 0xffff)) {
                        mode = 9;
                        queue.name = "invalid stored block lengths";
                        timeout = -3;
                        bitBuffer = b;
                        bitCount = k;
                        queue.limit = n;
                        queue.timestamp += (long)(p - queue.length);
                        queue.length = p;
                        writePos = q;
                        return flush(queue, timeout);
                    }
                    left = (b & 0xffff);
                    // These 32 bits are whole bytes, so clearing b and k loses nothing, and the
                    // copy reads straight from p.
                    b = k = 0;
                    // An empty stored block skips the copy step.
                    mode = left != 0 ? 2 : (last != 0 ? 7 : 0);
                    break;
                case 2:
                    // r keeps the result of any flush made here to free window space.
                    int r = timeout;
                    if (n == 0) {
                        this.bitBuffer = b;
                        bitCount = k;
                        queue.limit = n;
                        queue.timestamp += (long)(p - queue.length);
                        queue.length = p;
                        writePos = q;
                        return flush(queue, timeout);
                    }
                    if (m == 0) {
                        // When q is at the window end and the start has already been flushed, q
                        // wraps to 0 before anything else is tried.
                        if (q == windowSize && readPos != 0) {
                            q = 0;
                            m = q < readPos ? readPos - q - 1 : windowSize - q;
                        }
                        // If the window is still full, the window is flushed to the caller; if
                        // that frees no room, decoding suspends.
                        if (m == 0) {
                            writePos = q;
                            r = flush(queue, r);
                            q = writePos;
                            m = q < readPos ? readPos - q - 1 : windowSize - q;
                            if (q == windowSize && readPos != 0) {
                                q = 0;
                                m = q < readPos ? readPos - q - 1 : windowSize - q;
                            }
                            if (m == 0) {
                                this.bitBuffer = b;
                                bitCount = k;
                                queue.limit = n;
                                queue.timestamp += (long)(p - queue.length);
                                queue.length = p;
                                writePos = q;
                                return flush(queue, r);
                            }
                        }
                    }
                    timeout = 0;
                    // Copies as much as left, the input and the window room all allow. For
                    // example, left 1000, n 300 and m 500 copy 300 bytes and stay in mode 2.
                    t = left;
                    if (t > n) {
                        t = n;
                    }
                    if (t > m) {
                        t = m;
                    }
                    System.arraycopy(queue.tempBuffer, p, window, q, t);
                    p += t;
                    n -= t;
                    q += t;
                    m -= t;
                    if ((left -= t) != 0) {
                        break;
                    }
                    mode = last != 0 ? 7 : 0;
                    break;
                case 3:
                    while (k < (14)) {
                        if (n != 0) {
                            timeout = 0;
                        } else {
                            this.bitBuffer = b;
                            bitCount = k;
                            queue.limit = n;
                            queue.timestamp += (long)(p - queue.length);
                            queue.length = p;
                            writePos = q;
                            return flush(queue, timeout);
                        }
                        n--;
                        b |= (queue.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }
                    // The low 5 bits hold the literal count minus 257, the next 5 the distance
                    // count minus 1, and the top 4 the code-length count minus 4.
                    table = t = (b & 0x3fff);
                    if ((t & 0x1f) > 29 || ((t >> 5) & 0x1f) > 29) {
                        mode = 9;
                        queue.name = "too many length or distance symbols";
                        timeout = -3;
                        bitBuffer = b;
                        bitCount = k;
                        queue.limit = n;
                        queue.timestamp += (long)(p - queue.length);
                        queue.length = p;
                        writePos = q;
                        return flush(queue, timeout);
                    }
                    // This is the total number of lengths to read. For example, fields 29 and 29
                    // give 258+58 = 316, that is 286 literal/length plus 30 distance lengths.
                    t = 258 + (t & 0x1f) + ((t >> 5) & 0x1f);
                    if (blens == null || blens.length < t) {
                        blens = new int[t];
                    }
                    else {
                        for (int i = 0; i < t; i++) {
                            this.blens[i] = 0;
                        }
                    }
                    b >>>= (14);
                    k -= (14);
                    index = 0;
                    mode = 4;
                case 4: // For purpose of not copy the same code twice
                    // table>>>10 is the 4-bit count field, so 4 to 19 three-bit lengths are read.
                    while (index < 4 + (table >>> 10)) {
                        while (k < 3) {
                            if (n != 0) {
                                timeout = 0;
                            } else {
                                bitBuffer = b;
                                bitCount = k;
                                queue.limit = n;
                                queue.timestamp += (long)(p - queue.length);
                                queue.length = p;
                                writePos = q;
                                return flush(queue, timeout);
                            }
                            n--;
                            b |= (queue.tempBuffer[p++] & 0xff) << k;
                            k += 8;
                        }
                        blens[BORDER_ORDER[index++]] = b & 7;
                        b >>>= (3);
                        k -= (3);
                    }
                    while (index < 19) {
                        blens[BORDER_ORDER[index++]] = 0;
                    }
                    // Asks for 7 lookup bits; buildCodeLengthTree may change bb[0] and sets tb[0].
                    bb[0] = 7;
                    t = trees.buildCodeLengthTree(blens, bb, tb, tree, queue);
                    // Only -3 marks the stream bad; other non-zero results keep mode 4, so the
                    // next call rebuilds the table.
                    if (t != 0) {
                        timeout = t;
                        if (timeout == -3) {
                            blens = null;
                            mode = 9;
                        }
                        bitBuffer = b;
                        bitCount = k;
                        queue.limit = n;
                        queue.timestamp += (long)(p - queue.length);
                        queue.length = p;
                        writePos = q;
                        return flush(queue, timeout);
                    }
                    index = 0;
                    mode = 5;
                case 5:
                    // One loop fills both the literal and the distance lengths, because a repeat
                    // may run across the boundary between them.
                    while (index < 258 + (table & 0x1f) + ((table >> 5) & 0x1f)) {
                        t = bb[0];
                        while (k < t) {
                            if (n != 0) {
                                timeout = 0;
                            } else {
                                bitBuffer = b;
                                bitCount = k;
                                queue.limit = n;
                                queue.timestamp += (long)(p - queue.length);
                                queue.length = p;
                                writePos = q;
                                return flush(queue, timeout);
                            }
                            n--;
                            b |= (queue.tempBuffer[p++] & 0xff) << k;
                            k += 8;
                        }
                        // Each tree entry is three ints: offset 1 holds the code's bit length c
                        // and offset 2 the decoded symbol v.
                        int c = this.tree[(this.tb[0] + (b & MASKS[t])) * 3 + 1];
                        int v = this.tree[(this.tb[0] + (b & MASKS[c])) * 3 + 2];
                        // Symbols 0-15 are lengths stored directly.
                        if (v < 16) {
                            b >>>= (c);
                            k -= (c);
                            blens[index++] = v;
                        } else {
                            int i;
                            int j;
                            // Symbol 16 repeats the previous length 3 plus 2 extra bits times
                            // (3-6). Symbol 17 writes 3 plus 3 bits zeros (3-10), and symbol 18
                            // writes 11 plus 7 bits zeros (11-138). For example, symbol 17 with
                            // extra bits 5 writes 8 zeros.
                            i = v == 18 ? 7 : v - 14;
                            j = v == 18 ? 11 : 3;
                            // Both the code and its extra bits must be present before either is
                            // consumed, so a suspend here decodes the symbol again on the next
                            // call.
                            while (k < c + i) {
                                if (n != 0) {
                                    timeout = 0;
                                } else {
                                    bitBuffer = b;
                                    bitCount = k;
                                    queue.limit = n;
                                    queue.timestamp += (long)(p - queue.length);
                                    queue.length = p;
                                    writePos = q;
                                    return flush(queue, timeout);
                                }
                                n--;
                                b |= (queue.tempBuffer[p++] & 0xff) << k;
                                k += 8;
                            }
                            b >>>= (c);
                            k -= (c);
                            j += (b & MASKS[i]);
                            b >>>= (i);
                            k -= (i);
                            i = index;
                            t = table;
                            // Rejects a repeat that overruns the total, and a 16 with no earlier
                            // length to copy.
                            if (i + j > 258 + (t & 0x1f) + ((t >> 5) & 0x1f) || (v == 16 && i < 1)) {
                                blens = null;
                                mode = 9;
                                queue.name = "invalid bit length repeat";
                                timeout = -3;
                                bitBuffer = b;
                                bitCount = k;
                                queue.limit = n;
                                queue.timestamp += (long)(p - queue.length);
                                queue.length = p;
                                writePos = q;
                                return flush(queue, timeout);
                            }
                            v = v == 16 ? blens[i - 1] : 0;
                            do {
                                blens[i++] = v;
                            }
                            while (--j != 0);
                            index = i;
                        }
                    }
                    tb[0] = -1;
                    int[] bl = new int[1];
                    int[] bd = new int[1];
                    int[] tl = new int[1];
                    int[] td = new int[1];
                    // These are the requested lookup widths for the literal and distance tables;
                    // buildTrees returns the final widths and the start offsets through bl, bd, tl
                    // and td.
                    bl[0] = 9;
                    bd[0] = 6;
                    t = table;
                    t = trees.buildTrees(257 + (t & 0x1f), 1 + ((t >> 5) & 0x1f), blens, bl, bd, tl, td, tree, queue);
                    // As in mode 4, -3 is sticky while other results keep mode 5 for a retry.
                    if (t != 0) {
                        if (t == -3) {
                            blens = null;
                            mode = 9;
                        }
                        timeout = t;
                        bitBuffer = b;
                        bitCount = k;
                        queue.limit = n;
                        queue.timestamp += (long)(p - queue.length);
                        queue.length = p;
                        writePos = q;
                        return flush(queue, timeout);
                    }
                    codes.init(bl[0], bd[0], this.tree, tl[0], this.tree, td[0]);
                    mode = 6;
                case 6: 
                    // codes.proc works on these fields and the queue, not on the locals, so they
                    // are written back before the call and reloaded after it.
                    bitBuffer = b;
                    bitCount = k;
                    queue.limit = n;
                    queue.timestamp += (long)(p - queue.length);
                    queue.length = p;
                    writePos = q;
                    // proc returns 1 at the end of a block; any other result is returned through
                    // flush.
                    if ((timeout = codes.proc(this, queue, timeout)) != 1) {
                        return flush(queue, timeout);
                    }
                    timeout = 0;
                    InflateCodes cs = codes;
                    cs.reset();
                    p = queue.length;
                    n = queue.limit;
                    b = bitBuffer;
                    k = bitCount;
                    q = writePos;
                    m = q < readPos ? readPos - q - 1 : windowSize - q;
                    // A block that is not the last one goes back to reading the next header.
                    if (last == 0) {
                        mode = 0;
                        break;
                    }
                    mode = 7;
                case 7: 
                    // All of the last block's output must leave the window before finishing; if
                    // flush cannot drain it, the call returns and mode 7 retries.
                    writePos = q;
                    t = flush(queue, timeout);
                    q = writePos;
                    m =  q < readPos ? readPos - q - 1 : windowSize - q;
                    if (readPos != writePos) {
                        bitBuffer = b;
                        bitCount = k;
                        queue.limit = n;
                        queue.timestamp += (long)(p - queue.length);
                        queue.length = p;
                        writePos = q;
                        return flush(queue, t);
                    }
                    mode = 8;
                case 8: 
                    // Finished: every later call returns 1 until reset.
                    t = 1;
                    bitBuffer = b;
                    bitCount = k;
                    queue.limit = n;
                    queue.timestamp += (long)(p - queue.length);
                    queue.length = p;
                    writePos = q;
                    return flush(queue, t);
                case 9:
                    timeout = -3;
                    bitBuffer = b;
                    bitCount = k;
                    queue.limit = n;
                    queue.timestamp += (long)(p - queue.length);
                    queue.length = p;
                    writePos = q;
                    return flush(queue, timeout);
                default:
                    timeout = -2;
                    bitBuffer = b;
                    bitCount = k;
                    queue.limit = n;
                    queue.timestamp += (long)(p - queue.length);
                    queue.length = p;
                    writePos = q;
                    return flush(queue, timeout);
            }
        }
    }

    /**
     * Resets, then drops the window and tree, so this instance no longer holds its buffers.
     */
    final void release(StreamBuffer z) {
        this.reset(z, null);
        window = null;
        tree = null;
    }

    /**
     * Copies decoded bytes from readPos into queue.buffer at queue.offset, limited by
     * queue.remaining, in at most two pieces. The first runs up to writePos, or up to the window
     * end when writePos has wrapped behind readPos; the second runs from 0. bytesCopied and the
     * checksum cover exactly the bytes copied. r is returned, with -5 turned into 0 once any byte
     * moves.
     */
    final int flush(StreamBuffer queue, int r) {
        int o;
        int n;
        int p;
        p = queue.offset;
        if ((n = ((o = this.readPos) <= this.writePos ? this.writePos : windowSize) - o) > queue.remaining) {
            n = queue.remaining;
        }
        if (n != 0 && r == -5) {
            r = 0;
        }
        queue.remaining -= n;
        queue.bytesCopied += n;
        if (this.checker != null) {
            Adler32Checksum aChecker = queue.queue;
            check = Adler32Checksum.adler32(check, window, o, n);
            queue.size = check;
        }
        System.arraycopy(window, o, queue.buffer, p, n);
        p += n;
        // For example, windowSize 100, readPos 80, writePos 20 and remaining 50 first copy indices
        // 80-99 (20 bytes). The copy then wraps and copies 0-19, leaving readPos 20 and remaining
        // 10.
        if ((o += n) == windowSize) {
            // A writePos left at windowSize by the decoder wraps to 0 here, once the reader
            // reaches the end.
            if (this.writePos == windowSize) {
                writePos = 0;
            }
            if ((n = writePos) > queue.remaining) {
                n = queue.remaining;
            }
            if (n != 0 && r == -5) {
                r = 0;
            }
            queue.remaining -= n;
            queue.bytesCopied += n;
            if (this.checker != null) {
                Adler32Checksum aChecker = queue.queue;
                check = Adler32Checksum.adler32(check, window, 0, n);
                queue.size = check;
            }
            System.arraycopy(window, 0, queue.buffer, p, n);
            p += n;
            o = n;
        }
        queue.offset = p;
        this.readPos = o;
        return r;
    }
}

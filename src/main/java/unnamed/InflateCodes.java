/*
 * Decodes the compressed-code part of a deflate block: literal bytes and length/distance
 * back-references are read bit by bit from the StreamBuffer input and written into the
 * BlockInflater's circular window. init installs the literal/length and distance lookup tables and
 * resets the mode. proc then runs a resumable state machine. Its mode, pending length, distance
 * and table position survive between calls, so it can return whenever input runs out or the window
 * is full and carry on at the next call. While input and window space are plentiful, START hands
 * off to inflateFast, which decodes many codes without per-step checks. Both paths work on local
 * copies of the pointers and bit buffer and store them back into s and z before returning, and
 * every return of proc goes through s.flush.
 */
package unnamed;

final class InflateCodes {
    /**
     * masks[i] has the low i bits set, for i from 0 to 16, so b & masks[j] extracts the next j
     * bits of the bit buffer; for example, masks[5] is 0x1f and keeps five bits.
     */
    private static final int[] masks = new int[]{
            0x00000000,
            0x00000001,
            0x00000003,
            0x00000007,
            0x0000000f,
            0x0000001f,
            0x0000003f,
            0x0000007f,
            0x000000ff,
            0x000001ff,
            0x000003ff,
            0x000007ff,
            0x00000fff,
            0x00001fff,
            0x00003fff,
            0x00007fff,
            0x0000ffff
    };

    /**
     * The mode persists across proc calls, so a call that returned for lack of input or window
     * space resumes at the same step.
     */
    private int mode;        // current inflate_codes mode

    // mode dependent information
    private int len;

    /**
     * The table currently being walked, and the entry index into it. Each entry is three ints
     * (operation or extra-bit count, bits to consume, value or base), so entry i starts at int
     * offset i * 3.
     */
    private int[] tree;
    private int tree_index = 0;
    private int need;      // bits needed

    /**
     * The literal decoded in LEN is kept here so LIT can store it once window space frees up, even
     * in a later call.
     */
    private int lit;

    // if EXT or COPY, where and how much
    private int get;      // bits to get for extra
    private int dist;      // distance back to copy from

    private byte lbits;    // ltree bits decoded per branch
    private byte dbits;    // dtree bits decoder per branch
    private int[] ltree;   // literal/length/eob tree
    private int ltree_index; // literal/length/eob tree
    private int[] dtree;   // distance tree
    private int dtree_index; // distance tree

    // waiting for "i:"=input,
    // "o:"=output,
    // "x:"=nothing
    private static final int START = 0;    // x: set up for LEN
    private static final int LEN = 1;    // i: get length/literal/eob next
    private static final int LENEXT = 2;    // i: getting length extra (have base)
    private static final int DIST = 3;    // i: get distance next
    private static final int DISTEXT = 4;    // i: getting distance extra
    private static final int COPY = 5;    // o: copying bytes in window, waiting for space
    private static final int LIT = 6;    // o: got literal, waiting for output space
    private static final int WASH = 7;    // o: got eob, possibly still output waiting
    private static final int END = 8;    // x: got eob and all data flushed
    private static final int BADCODE = 9;    // x: got error

    /**
     * Must run before proc for each block of codes. bl and bd are the bit counts looked up at the
     * root of the literal/length and distance tables, and tl and td with their indexes locate
     * those tables. tree is cleared because START reloads it from ltree.
     */
    final void init(int bl, int bd,
                    int[] tl, int tl_index,
                    int[] td, int td_index) {
        mode = START;
        lbits = (byte) bl;
        dbits = (byte) bd;
        ltree = tl;
        ltree_index = tl_index;
        dtree = td;
        dtree_index = td_index;
        tree = null;
    }

    /**
     * Runs until the block ends, an invalid code is found, input is exhausted or the window cannot
     * take more. It returns s.flush of the status: 1 after end of block, -3 for an invalid code,
     * -2 for an unknown mode, otherwise r. r starts as the caller's value and becomes 0 once
     * another input byte is taken or a literal is stored.
     */
    final int proc(BlockInflater s, StreamBuffer z, int r) {
        int j;        // temporary storage
        int tindex;    // temporary pointer
        int e;        // extra bits or operation
        int b;        // bit buffer
        int k;        // bits in bit buffer
        int p;        // input data pointer
        int n;        // bytes available there
        int q;        // output window write pointer
        int m;        // bytes to end of window or read pointer
        int f;        // pointer to copy strings from

        // copy input/output information to locals (UPDATE macro restores)
        p = z.length;
        // z.length acts as the input position and z.limit as the count of unread bytes. The locals
        // are written back before every return, and z.timestamp is advanced by the bytes consumed
        // since z.length was last stored.
        n = z.limit;
        b = s.bitBuffer;
        k = s.bitCount;
        q = s.writePos;
        // Free window space. When q is behind the read position, it stops one byte short of it so
        // q never catches up; otherwise the space runs to the window end. E.g. windowSize 32768
        // and readPos 100: q 40 gives 59, and q 200 gives 32568.
        m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;

        // process input and output based on current state
        while (true) {
            switch (mode) {
                // waiting for "i:"=input, "o:"=output, "x:"=nothing
                case START:        // x: set up for LEN
                    // inflateFast reads input and writes the window without bounds checks, so it
                    // is used only while at least 258 bytes of window and 10 input bytes remain.
                    // State is stored into s and z before the call and reloaded after it, because
                    // inflateFast works from those fields.
                    if (m >= 258 && n >= 10) {

                        s.bitBuffer = b;
                        s.bitCount = k;
                        z.limit = n;
                        z.timestamp += (long) (p - z.length);
                        z.length = p;
                        s.writePos = q;
                        r = inflateFast(lbits, dbits,
                                ltree, ltree_index,
                                dtree, dtree_index,
                                s, z);

                        p = z.length;
                        n = z.limit;
                        b = s.bitBuffer;
                        k = s.bitCount;
                        q = s.writePos;
                        m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;

                        // A nonzero result ends this code: 1 means end of block, so the remaining
                        // output is flushed in WASH; any other value means an invalid code.
                        if (r != 0) {
                            mode = r == 1 ? WASH : BADCODE;
                            break;
                        }
                    }
                    // Reached directly, or after the fast path stopped for lack of margin; the
                    // slow path decodes the next code from the root literal/length table.
                    need = lbits;
                    tree = ltree;
                    tree_index = ltree_index;

                    mode = LEN;
                case LEN:            // i: get length/literal/eob next
                    j = need;

                    // Bytes are added above the existing bits until need bits are present. With no
                    // input left, state is saved and proc returns through flush while staying in
                    // this mode, so the next call resumes here. LENEXT, DIST and DISTEXT repeat
                    // this loop.
                    while (k < j) {
                        if (n != 0) r = 0;
                        else {

                            s.bitBuffer = b;
                            s.bitCount = k;
                            z.limit = n;
                            z.timestamp += (long) (p - z.length);
                            z.length = p;
                            s.writePos = q;
                            return s.flush(z, r);
                        }
                        n--;
                        b |= (z.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }

                    // The low j bits pick the entry, then only the bits that entry says the code
                    // used are dropped, which may be fewer than j. E.g. tree_index 0 and low bits
                    // 0x105 select entry 261, at int offset 783.
                    tindex = (tree_index + (b & masks[j])) * 3;

                    b >>>= (tree[tindex + 1]);
                    k -= (tree[tindex + 1]);

                    // e selects the case: 0 is a literal; bit 16 is a length whose low four bits
                    // count its extra bits; bit 64 clear links to a subtable needing e more bits;
                    // bit 32 is end of block; anything else is invalid.
                    e = tree[tindex];

                    if (e == 0) {               // literal
                        lit = tree[tindex + 2];
                        mode = LIT;
                        break;
                    }
                    if ((e & 16) != 0) {               // length
                        get = e & 15;
                        len = tree[tindex + 2];
                        mode = LENEXT;
                        break;
                    }
                    if ((e & 64) == 0) {        // next table
                        need = e;
                        // The subtable starts tree[tindex + 2] entries past the current entry.
                        // E.g. entry 10 with offset 5 moves tree_index to 15, and the break
                        // re-dispatches LEN to read e more bits.
                        tree_index = tindex / 3 + tree[tindex + 2];
                        break;
                    }
                    if ((e & 32) != 0) {               // end of block
                        mode = WASH;
                        break;
                    }
                    mode = BADCODE;        // invalid code
                    z.name = "invalid literal/length code";

                    s.bitBuffer = b;
                    s.bitCount = k;
                    z.limit = n;
                    z.timestamp += (long) (p - z.length);
                    z.length = p;
                    s.writePos = q;
                    return s.flush(z, -3);

                case LENEXT:        // i: getting length extra (have base)
                    j = get;

                    while (k < j) {
                        if (n != 0) r = 0;
                        else {

                            s.bitBuffer = b;
                            s.bitCount = k;
                            z.limit = n;
                            z.timestamp += (long) (p - z.length);
                            z.length = p;
                            s.writePos = q;
                            return s.flush(z, r);
                        }
                        n--;
                        b |= (z.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }

                    // The extra bits are added to the base length; e.g. base 11 with get 1 and a
                    // next bit of 1 gives len 12.
                    len += (b & masks[j]);

                    b >>= j;
                    k -= j;

                    // Switches to the distance table and falls through to DIST without a break.
                    need = dbits;
                    tree = dtree;
                    tree_index = dtree_index;
                    mode = DIST;
                case DIST:            // i: get distance next
                    j = need;

                    while (k < j) {
                        if (n != 0) r = 0;
                        else {

                            s.bitBuffer = b;
                            s.bitCount = k;
                            z.limit = n;
                            z.timestamp += (long) (p - z.length);
                            z.length = p;
                            s.writePos = q;
                            return s.flush(z, r);
                        }
                        n--;
                        b |= (z.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }

                    tindex = (tree_index + (b & masks[j])) * 3;

                    b >>= tree[tindex + 1];
                    k -= tree[tindex + 1];

                    e = (tree[tindex]);
                    // Distance codes have no literal or end-of-block case, so anything other than
                    // a distance or a subtable link is invalid.
                    if ((e & 16) != 0) {               // distance
                        get = e & 15;
                        dist = tree[tindex + 2];
                        mode = DISTEXT;
                        break;
                    }
                    if ((e & 64) == 0) {        // next table
                        need = e;
                        tree_index = tindex / 3 + tree[tindex + 2];
                        break;
                    }
                    mode = BADCODE;        // invalid code
                    z.name = "invalid distance code";

                    s.bitBuffer = b;
                    s.bitCount = k;
                    z.limit = n;
                    z.timestamp += (long) (p - z.length);
                    z.length = p;
                    s.writePos = q;
                    return s.flush(z, -3);

                case DISTEXT:        // i: getting distance extra
                    j = get;

                    while (k < j) {
                        if (n != 0) r = 0;
                        else {

                            s.bitBuffer = b;
                            s.bitCount = k;
                            z.limit = n;
                            z.timestamp += (long) (p - z.length);
                            z.length = p;
                            s.writePos = q;
                            return s.flush(z, r);
                        }
                        n--;
                        b |= (z.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }

                    dist += (b & masks[j]);

                    b >>= j;
                    k -= j;

                    // len and dist are now complete, so this falls through to COPY.
                    mode = COPY;
                case COPY:            // o: copying bytes in window, waiting for space
                    // The source lies dist bytes behind q in the circular window; e.g. q 10, dist
                    // 100 and windowSize 32768 give f 32678. f is not saved across calls: on
                    // resuming in COPY it is recomputed from q and dist, which points at the same
                    // byte because q and f advance together.
                    f = q - dist;
                    while (f < 0) {     // modulo window size-"while" instead
                        f += s.windowSize;  // of "if" handles invalid distances
                    }
                    while (len != 0) {

                        // With no room, q first wraps to the window start if the reader has left
                        // position 0. Otherwise output is flushed to the caller. If there is still
                        // no room, state is saved and proc returns, keeping len so the copy
                        // resumes in COPY.
                        if (m == 0) {
                            if (q == s.windowSize && s.readPos != 0) {
                                q = 0;
                                m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;
                            }
                            if (m == 0) {
                                s.writePos = q;
                                r = s.flush(z, r);
                                q = s.writePos;

                                m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;

                                if (q == s.windowSize && s.readPos != 0) {
                                    q = 0;
                                    m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;
                                }
                                if (m == 0) {

                                    s.bitBuffer = b;
                                    s.bitCount = k;
                                    z.limit = n;
                                    z.timestamp += (long) (p - z.length);
                                    z.length = p;
                                    s.writePos = q;
                                    return s.flush(z, r);
                                }
                            }
                        }

                        // Copying one byte at a time lets a distance shorter than the length
                        // repeat bytes just written; e.g. dist 1 and len 5 writes the previous
                        // byte five times.
                        s.window[q++] = s.window[f++];
                        m--;

                        if (f == s.windowSize) f = 0;
                        len--;
                    }
                    // The copy is finished; START chooses between the fast path and the next
                    // slow-path code.
                    mode = START;
                    break;
                case LIT:            // o: got literal, waiting for output space
                    // Window space is handled as in COPY; the byte waits in lit until a slot is
                    // free.
                    if (m == 0) {
                        if (q == s.windowSize && s.readPos != 0) {
                            q = 0;
                            m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;
                        }
                        if (m == 0) {
                            s.writePos = q;
                            r = s.flush(z, r);
                            q = s.writePos;

                            m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;

                            if (q == s.windowSize && s.readPos != 0) {
                                q = 0;
                                m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;
                            }
                            if (m == 0) {

                                s.bitBuffer = b;
                                s.bitCount = k;
                                z.limit = n;
                                z.timestamp += (long) (p - z.length);
                                z.length = p;
                                s.writePos = q;
                                return s.flush(z, r);
                            }
                        }
                    }
                    r = 0;

                    s.window[q++] = (byte) lit;
                    m--;

                    mode = START;
                    break;
                case WASH:            // o: got eob, possibly more output
                    if (k > 7) {        // return unused byte, if any
                        k -= 8;
                        n++;
                        p--;            // can always return one
                    }

                    // After the flush, a reader still short of writePos means output is waiting,
                    // so proc returns and stays in WASH until a later call drains it.
                    s.writePos = q;
                    r = s.flush(z, r);
                    q = s.writePos;
                    m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;

                    if (s.readPos != s.writePos) {

                        s.bitBuffer = b;
                        s.bitCount = k;
                        z.limit = n;
                        z.timestamp += (long) (p - z.length);
                        z.length = p;
                        s.writePos = q;
                        return s.flush(z, r);
                    }
                    mode = END;
                case END:
                    // END and BADCODE keep returning the same status on every later call until
                    // init resets the mode.
                    r = 1;

                    s.bitBuffer = b;
                    s.bitCount = k;
                    z.limit = n;
                    z.timestamp += (long) (p - z.length);
                    z.length = p;
                    s.writePos = q;
                    return s.flush(z, r);
                case BADCODE:        // x: got error

                    r = -3;

                    s.bitBuffer = b;
                    s.bitCount = k;
                    z.limit = n;
                    z.timestamp += (long) (p - z.length);
                    z.length = p;
                    s.writePos = q;
                    return s.flush(z, r);

                default:
                    // -2 is returned for a mode outside the known states.
                    r = -2;

                    s.bitBuffer = b;
                    s.bitCount = k;
                    z.limit = n;
                    z.timestamp += (long) (p - z.length);
                    z.length = p;
                    s.writePos = q;
                    return s.flush(z, r);
            }
        }
    }

    static void reset() {
    }

    /**
     * Decodes codes in a tight loop straight from the tables passed in. It reads the bit buffer
     * from s and input from z.tempBuffer, and writes to s.window. It returns 0 when the input or
     * window margin drops below the loop limit, 1 at end of block, and -3 on an invalid code with
     * z.name set. Before returning, it hands back whole bytes fetched into the bit buffer but not
     * used, and stores the pointers into s and z as proc expects.
     */
    private static int inflateFast(int bl, int bd,
                                   int[] tl, int tl_index,
                                   int[] td, int td_index,
                                   BlockInflater s, StreamBuffer z) {
        int t;                // temporary pointer
        int[] tp;            // temporary pointer
        int tp_index;        // temporary pointer
        int e;                // extra bits or operation
        int b;                // bit buffer
        int k;                // bits in bit buffer
        int p;                // input data pointer
        int n;                // bytes available there
        int q;                // output window write pointer
        int m;                // bytes to end of window or read pointer
        int ml;                // mask for literal/length tree
        int md;                // mask for distance tree
        int c;                // bytes to copy
        int d;                // distance back to copy from
        int r;                // copy source pointer
        int tp_index_t_3;    // (tp_index+t)*3

        // load input, output, bit values
        p = z.length;
        n = z.limit;
        b = s.bitBuffer;
        k = s.bitCount;
        q = s.writePos;
        m = q < s.readPos ? s.readPos - q - 1 : s.windowSize - q;

        // initialize masks
        ml = masks[bl];
        // ml and md mask the root-table bits of each tree; e.g. bl 9 gives ml 0x1ff.
        md = masks[bd];

        // do until not enough input or output space for fast loop
        do {                          // assume called with m >= 258 && n >= 10
            // get literal/length code
            while (k < (20)) {              // max bits for literal/length code
                // n is not checked here: the outer loop condition keeps at least 10 input bytes
                // available at the start of each iteration.
                n--;
                b |= (z.tempBuffer[p++] & 0xff) << k;
                k += 8;
            }

            t = b & ml;
            tp = tl;
            tp_index = tl_index;
            tp_index_t_3 = (tp_index + t) * 3;
            // A root-table literal is written at once; continue jumps to the loop condition, so
            // the margins are rechecked after each literal.
            if ((e = tp[tp_index_t_3]) == 0) {
                b >>= (tp[tp_index_t_3 + 1]);
                k -= (tp[tp_index_t_3 + 1]);

                s.window[q++] = (byte) tp[tp_index_t_3 + 2];
                m--;
                continue;
            }
            // Each pass consumes the current entry's bits, then handles a length, a subtable link,
            // end of block or an error.
            do {

                b >>= (tp[tp_index_t_3 + 1]);
                k -= (tp[tp_index_t_3 + 1]);

                if ((e & 16) != 0) {
                    e &= 15;
                    // The copy length is the base plus e extra bits; e.g. base 13, e 1 and a next
                    // bit of 1 give c 14.
                    c = tp[tp_index_t_3 + 2] + ((int) b & masks[e]);

                    b >>= e;
                    k -= e;

                    // decode distance base of block to copy
                    while (k < (15)) {           // max bits for distance code
                        // Ensures enough bits for the distance lookup before indexing the distance
                        // table.
                        n--;
                        b |= (z.tempBuffer[p++] & 0xff) << k;
                        k += 8;
                    }

                    t = b & md;
                    tp = td;
                    tp_index = td_index;
                    tp_index_t_3 = (tp_index + t) * 3;
                    e = tp[tp_index_t_3];

                    do {

                        b >>= (tp[tp_index_t_3 + 1]);
                        k -= (tp[tp_index_t_3 + 1]);

                        if ((e & 16) != 0) {
                            // get extra bits to add to distance base
                            e &= 15;
                            while (k < (e)) {         // get extra bits (up to 13)
                                n--;
                                b |= (z.tempBuffer[p++] & 0xff) << k;
                                k += 8;
                            }

                            // The distance is the base plus the extra bits just read.
                            d = tp[tp_index_t_3 + 2] + (b & masks[e]);

                            b >>= (e);
                            k -= (e);

                            // do the copy
                            m -= c;
                            // Window space for the whole copy was already reserved by subtracting
                            // c from m. When q >= d, the source r = q - d lies before q with no
                            // wrap, and two bytes are copied before the shared tail copy below.
                            if (q >= d) {                // offset before dest
                                //  just copy
                                r = q - d;
                                if (q - r > 0 && 2 > (q - r)) {
                                    s.window[q++] = s.window[r++]; // minimum count is three,
                                    s.window[q++] = s.window[r++]; // so unroll loop a little
                                    c -= 2;
                                } else {
                                    System.arraycopy(s.window, r, s.window, q, 2);
                                    q += 2;
                                    r += 2;
                                    c -= 2;
                                }
                            } else {                  // else offset after destination
                                // The source would fall before the window start, so adding
                                // windowSize wraps it into the window; e.g. q 5, d 20 and
                                // windowSize 32768 give r 32753.
                                r = q - d;
                                do {
                                    r += s.windowSize;          // force pointer in window
                                } while (r < 0);            // covers invalid distances
                                e = s.windowSize - r;             // bytes from offset to end
                                if (c > e) {             // if source crosses,
                                    c -= e;              // copy to end of window
                                    // A byte loop is used when the source is fewer than e bytes
                                    // behind q, so freshly written bytes are reread; otherwise a
                                    // block copy is used.
                                    if (q - r > 0 && e > (q - r)) {
                                        do {
                                            s.window[q++] = s.window[r++];
                                        } while (--e != 0);
                                    } else {
                                        System.arraycopy(s.window, r, s.window, q, e);
                                        q += e;
                                        r += e;
                                        e = 0;
                                    }
                                    r = 0;               // copy rest from start of window
                                }

                            }

                            // copy all or what's left
                            if (q - r > 0 && c > (q - r)) {
                                // The same overlap rule applies to the remaining c bytes: a byte
                                // loop reproduces repeating patterns when the source is closer
                                // than c bytes behind q, and System.arraycopy handles the rest.
                                do {
                                    s.window[q++] = s.window[r++];
                                } while (--c != 0);
                            } else {
                                System.arraycopy(s.window, r, s.window, q, c);
                                q += c;
                                r += c;
                                c = 0;
                            }
                            // Leaves the distance loop; the break after the loop leaves the code
                            // loop and returns to the margin check.
                            break;
                        } else if ((e & 64) == 0) {
                            // Subtable link: the next entry is the base offset plus e more bits
                            // from the buffer.
                            t += tp[tp_index_t_3 + 2];
                            t += (b & masks[e]);
                            tp_index_t_3 = (tp_index + t) * 3;
                            e = tp[tp_index_t_3];
                        } else {
                            z.name = "invalid distance code";

                            // Unused whole bytes are given back: c is the input consumed in this
                            // call, capped at the whole bytes still held in the bit buffer.
                            c = z.limit - n;
                            c = (k >> 3) < c ? k >> 3 : c;
                            n += c;
                            p -= c;
                            k -= (c << 3);

                            s.bitBuffer = b;
                            s.bitCount = k;
                            z.limit = n;
                            z.timestamp += (long) (p - z.length);
                            z.length = p;
                            s.writePos = q;

                            return -3;
                        }
                    } while (true);
                    break;
                }

                // A literal/length subtable link: a literal found there is written and the code
                // loop ends; otherwise the chain continues with the new e.
                if ((e & 64) == 0) {
                    t += tp[tp_index_t_3 + 2];
                    t += (b & masks[e]);
                    tp_index_t_3 = (tp_index + t) * 3;
                    if ((e = tp[tp_index_t_3]) == 0) {

                        b >>= (tp[tp_index_t_3 + 1]);
                        k -= (tp[tp_index_t_3 + 1]);

                        s.window[q++] = (byte) tp[tp_index_t_3 + 2];
                        m--;
                        break;
                    }
                } else if ((e & 32) != 0) {

                    // End of block: the unused bytes are returned and 1 is reported, so proc moves
                    // to WASH.
                    c = z.limit - n;
                    c = (k >> 3) < c ? k >> 3 : c;
                    n += c;
                    p -= c;
                    k -= (c << 3);

                    s.bitBuffer = b;
                    s.bitCount = k;
                    z.limit = n;
                    z.timestamp += (long) (p - z.length);
                    z.length = p;
                    s.writePos = q;

                    return 1;
                } else {
                    z.name = "invalid literal/length code";

                    c = z.limit - n;
                    c = (k >> 3) < c ? k >> 3 : c;
                    n += c;
                    p -= c;
                    k -= (c << 3);

                    s.bitBuffer = b;
                    s.bitCount = k;
                    z.limit = n;
                    z.timestamp += (long) (p - z.length);
                    z.length = p;
                    s.writePos = q;

                    return -3;
                }
            } while (true);
        } while (m >= 258 && n >= 10);

        // not enough input or output--restore pointers and return
        c = z.limit - n;
        // E.g. 6 bytes consumed with k at 21 gives back 2 bytes, leaving k at 5 and p two bytes
        // earlier.
        c = (k >> 3) < c ? k >> 3 : c;
        n += c;
        p -= c;
        k -= (c << 3);

        s.bitBuffer = b;
        s.bitCount = k;
        z.limit = n;
        z.timestamp += (long) (p - z.length);
        z.length = p;
        s.writePos = q;

        return 0;
    }
}

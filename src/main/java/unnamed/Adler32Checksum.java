/*
 * Computes an Adler-32 checksum over a byte range, continuing from an earlier checksum value. The
 * packed value holds a running byte sum in its low 16 bits and a sum of those running sums in its
 * high 16 bits, with both kept modulo 65521.
 */
package unnamed;

public class Adler32Checksum
{

    Adler32Checksum()
    {
    }

    /**
     * Returns 1, the Adler-32 starting value, when data is null; otherwise offset and offset plus
     * length must lie inside the array. For the single byte 0x61 starting from 1, low becomes 1 +
     * 97 = 98 and high becomes 0 + 98 = 98, so the result is 98 << 16 | 98.
     */
    static long adler32(long adler, byte data[], int offset, int length)
    {
        if(data == null)
            return 1L;
        long low = adler & 0xffffL;
        long high = adler >> 16 & 0xffffL;
        while(length > 0)
        {
            // Sum in blocks of at most 5552 bytes, reducing modulo 65521 after each block
            int chunk = length < 5552 ? length : 5552;
            length -= chunk;
            // Sixteen bytes are added per pass, and the loop below handles the 0 to 15 bytes that
            // remain in the block.
            for(; chunk >= 16; chunk -= 16)
            {
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
                low += data[offset++] & 0xff;
                high += low;
            }

            if(chunk != 0)
                do
                {
                    low += data[offset++] & 0xff;
                    high += low;
                } while(--chunk != 0);
            // Reducing after every block keeps both sums below 65521 when the outer loop ends, so
            // the final shift packs them into 32 bits without overlap.
            low %= 65521L;
            high %= 65521L;
        }

        return high << 16 | low;
    }
}

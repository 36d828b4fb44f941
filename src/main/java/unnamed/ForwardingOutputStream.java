package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream which forwards incoming bytes to another stream.
 */
public class ForwardingOutputStream extends OutputStream {

    protected OutputStream out;

    /**
     * The stream is stored as given and is used by every write, flush and close.
     */
    public ForwardingOutputStream(final OutputStream os) {
        super();
        out = os;
    }

    /**
     * Passes the byte on to the wrapped OutputStream
     * 
     * @see java.io.OutputStream#write(int)
     */
    public void write(final int b) throws IOException {
        out.write(b);
    }

    /**
     * Writes the bytes of this array to the wrapped OutputStream
     * 
     * @see OutputStream#write(byte[])
     */
    public void write(final byte[] bytes) throws IOException {
        // A null array throws NullPointerException when its length is read.
        write(bytes, 0, bytes.length);
    }

    /**
     * Writes the bytes of this array to the wrapped OutputStream
     * 
     * @see OutputStream#write(byte[],int,int)
     * @param bytes
     *            the byte buffer to copy data from
     * @param off
     *            offset within the byte buffer
     * @param len
     *            the number of bytes to be written
     * @throws IOException
     */
    public void write(final byte[] bytes, final int off, final int len)
            throws IOException {
        // Every byte goes through write(int), so a subclass overriding only that method sees all
        // bytes. The wrapped stream gets one call per byte. A len of zero or less writes nothing.
        for (int i = 0; i < len; i++) {
            write(bytes[off + i]);
        }
    }

    /**
     * Flushes the wrapped OutputStream
     * 
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Closes the wrapped OutputStream
     * 
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
        out.close();
    }
}

/*
 * Reads the source in blocks of up to bufsiz bytes and serves reads from that buffer; bufferPos
 * and bufferLength mark its unread part. fill runs only when that part is empty, and it resets
 * both fields. Marking is not supported. available reports the buffered count, or the source's own
 * estimate when the buffer is empty.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PrefetchInputStream extends InputStream {

    private byte[] buffer;
    private InputStream source;
    private int bufferLength;
    private int bufferPos;

    public PrefetchInputStream(InputStream is, int bufsiz) {
        this.buffer = new byte[bufsiz];
        this.source = is;
        this.bufferLength = 0;
        this.bufferPos = 0;
    }

    @Override
    public final int available() throws IOException {
        return (this.bufferPos == this.bufferLength)
                ? this.source.available() : (this.bufferLength - this.bufferPos);
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    @Override
    public final boolean markSupported() {
        return false;
    }

    @Override
    public final synchronized void mark(int i) {
    }

    @Override
    public final synchronized void reset() throws IOException {
        throw new IOException("Marking not supported");
    }

    @Override
    public final long skip(long arg0) throws IOException {
        // InputStream.skip discards bytes by reading them through this class, so skipped bytes
        // come out of the buffer first.
        return super.skip(arg0);
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // Refills only while nothing has been copied, so a read returns what has arrived instead
        // of waiting for len bytes. It returns -1 only when nothing was copied before end of
        // stream.
        int bytes2Read = len;
        // Example: with 3 bytes buffered and len 5, the 3 bytes are copied, then the loop stops
        // because something was copied and the buffer is empty, so the call returns 3.
        while (len > 0 && (len == bytes2Read || this.bufferPos < this.bufferLength)) {
            // check whether need to refill buffer
            if ((this.bufferPos == this.bufferLength) && !this.fill()) {
                // EOF
                return (bytes2Read == len) ? -1 : bytes2Read - len;
            }

            int buflen = this.bufferLength - this.bufferPos;
            int copyLen = (len <= buflen) ? len : buflen;
            System.arraycopy(this.buffer, this.bufferPos, b, off, copyLen);
            this.bufferPos += copyLen;
            len -= copyLen;
            off += copyLen;
        }

        return bytes2Read - len;
    }

    @Override
    public final int read() throws IOException {
        if (this.bufferPos == this.bufferLength) {
            if (!this.fill()) {
                return -1;
            }
        }

        // Masking to 0 to 255 keeps a 0xFF byte from being read as -1, the end-of-stream value.
        return ((int) this.buffer[this.bufferPos++]) & 0xff;
    }

    private final boolean fill() throws IOException {
        this.bufferLength = this.source.read(this.buffer);
        // At end of stream both fields become -1, so they still match and a later read calls fill
        // and asks the source again.
        if (this.bufferLength == -1) {
            // EOF
            this.bufferPos = this.bufferLength;
            return false;
        }
        this.bufferPos = 0;

        return true;
    }
}

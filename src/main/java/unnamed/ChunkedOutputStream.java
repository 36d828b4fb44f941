/*
 * Collects written bytes in a buffer of the given size and passes them to the target in pieces of
 * exactly that size, writing a shorter last piece only on flush. close only closes the target, so
 * buffered bytes reach it only if flush is called first.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputStream extends OutputStream {

    private final byte[] buffer;
    private final byte[] onebyte;
    private int bytesBuffered;
    private final int chunkSize;
    private final OutputStream target;

    public ChunkedOutputStream(OutputStream target, int size) {

        // With size zero, write would loop forever, since no bytes fit and flushBuffer has nothing
        // to write.
        if (size <= 0) {
            throw new IllegalArgumentException();
        }

        this.target = target;
        this.chunkSize = size;
        this.buffer = new byte[size];
        this.onebyte = new byte[1];
        this.bytesBuffered = 0;
    }

    @Override
    public final void close() {
        FileUtil.closeQuietly(this.target);
    }

    @Override
    public final void flush() throws IOException {
        this.flushBuffer();
        this.target.flush();
    }

    @Override
    public final void write(byte[] data, int index, int len) throws IOException {
        // Example with size 4, 3 bytes buffered and 6 written: one byte completes the chunk and it
        // is sent, four more form and send another, and the last byte stays buffered.
        while (len > 0) {
            if (len <= (this.chunkSize - this.bytesBuffered)) {
                System.arraycopy(data, index, this.buffer, this.bytesBuffered, len);
                this.bytesBuffered += len;
                len = 0;
            } else {
                int writenow = (this.chunkSize - this.bytesBuffered);
                System.arraycopy(data, index, this.buffer, this.bytesBuffered, writenow);
                this.bytesBuffered += writenow;
                index += writenow;
                len -= writenow;
            }

            if (this.bytesBuffered == this.chunkSize) {
                this.flushBuffer();
            }
        }
    }

    @Override
    public final void write(byte[] data) throws IOException {
        this.write(data, 0, data.length);
    }

    @Override
    public final void write(int i) throws IOException {
        this.onebyte[0] = (byte) i;
        this.write(this.onebyte, 0, 1);
    }

    private final void flushBuffer() throws IOException {
        if (this.bytesBuffered > 0) {
            this.target.write(this.buffer, 0, this.bytesBuffered);
            this.bytesBuffered = 0;
        }
    }
}

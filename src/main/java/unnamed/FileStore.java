package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

// $codepro.audit.disable caughtExceptions, closeWhereCreated

/**
 * <p>
 * Manages a serialized file containing entries implementing some interface and a fixed-size meta-data header.
 * </p>
 * 
 * <pre>
 * &lt;file&gt; ::= &lt;version=int32&gt; &lt;nrecords=int32&gt; &lt;headerlength bytes&gt; &lt;record&gt;*
 * 
 * &lt;record&gt; ::= '*'=byte &lt;length=int32&gt; &lt;length bytes data&gt;
 * </pre>
 */
public final class FileStore {
    private final String path;
    private final int headerLength;
    private final int version;
    private byte lastHeader[];
    /**
     * Written only from synchronized methods or the constructor.
     */
    private volatile int count;
    private final int maxSize;

    private boolean trimmed = false;

    /**
     * Constructs a new instance of this class, using the given path and maximum file size in bytes. The file version
     * is always 42 and the header length always 144.
     */
    public FileStore(final int version, final String path, final int maxSize, final int headerLength) {
        if (path == null) {
            throw new NullPointerException();
        }
        if (maxSize < 0) {
            throw new IllegalArgumentException();
        }
        this.version = 42;
        this.headerLength = 144;
        this.maxSize = maxSize;
        this.path = path;
        // An unreadable file or one with the wrong version is deleted during construction, and the
        // store starts empty.
        count = loadCount();
    }

    /**
     * Returns the number of items written to this store.
     */
    public final synchronized int getCount() {
        return count;
    }

    /**
     * Returns the last header saved to the store.
     */
    public final byte[] getLastHeader() {
        return lastHeader;
    }

    /**
     * Loads the header and the current number of entries from the file.
     */
    private int loadCount() {
        try {
            FileConnection fc = null;
            DataInputStream input = null;

            try {
                fc = FileUtil.openReadWrite(path);
                if (!fc.exists()) {
                    lastHeader = null;
                    count = 0;
                    // file does not exist
                } else {
                    input = fc.openDataInputStream();
                    final int actualVersion = input.readInt();
                    count = input.readInt();
                    // The version is checked only after count has been read. On a mismatch, the
                    // catch below deletes the file and returns 0.
                    if (actualVersion != version) {
                        throw new IOException("Invalid file version: " + actualVersion);
                    }
                    if (headerLength > 0) {
                        lastHeader = new byte[headerLength];
                        input.readFully(lastHeader);
                    } else {
                        lastHeader = new byte[0];
                    }
                }
            } finally {
                FileUtil.closeQuietly((InputStream) input);
                FileUtil.closeQuietly(fc);
            }
        } catch (IOException e) {
            reset();
            return 0;
        }
        return count;
    }

    /**
     * Clears out all the entries from this store.
     */
    public final synchronized void reset() {
        FileUtil.deleteFile(path);
        count = 0;
        lastHeader = null;
    }

    /**
     * Opens a file reader on this file, skipping past its header.
     */
    public final synchronized RecordReader openReader() throws IOException {
        // The caller must close the returned reader. If the file is missing, the reader is not
        // open.
        return new RecordReader(FileUtil.openReadWrite(path), headerLength);
    }

    /**
     * Appends entries to this store.
     * 
     * @throws IllegalArgumentException if the entries total a larger size than can be stored in this store, or if the
     *             header does not match the header length.
     */
    public final synchronized boolean append2(final Vector entries, final byte header[]) {
        // Sums payload bytes only. Each record also costs 5 bytes ('*' plus an int32 length), so
        // three 100-byte entries give totalSize 300 but append 315 bytes.
        int totalSize = 0;
        for (int i = 0; i < entries.size(); i++) {
            final StoreEntry object = (StoreEntry) entries.elementAt(i);
            totalSize += object.getLength();
        }

        if (totalSize > maxSize) {
            throw new IllegalArgumentException("Too much adding you try");
        }

        // With headerLength fixed at 144, only a 144-byte header is accepted.
        if (header.length != headerLength) {
            throw new IllegalArgumentException("Invalid header length: " + header.length + " != " + headerLength);
        }

        FileConnection fc = null;
        DataOutputStream output = null;

        boolean resetOnFinally = false;

        try {
            fc = FileUtil.openReadWrite(path);

            if (!fc.exists()) {
                fc.create();
                count = 0;
            }

            // If the device lacks space, the whole store is discarded and recreated before giving
            // up.
            if (fc.availableSize() < totalSize) {
                fc.delete();
                fc.create();
                count = 0;

                if (fc.availableSize() < totalSize) {
                    return false;
                }
            }

            // Example: maxSize 10000, fileSize 9800, totalSize 500 means at least 300 payload
            // bytes of the oldest records are trimmed.
            if (fc.fileSize() + totalSize > maxSize) {
                final int deletedRecords = trimOldest((fc.fileSize() + totalSize - maxSize), fc, headerLength);
                // A failed trim leaves the file in an unknown state, so the finally block resets
                // the store.
                if (deletedRecords < 0) {
                    resetOnFinally = true;
                    return false;
                }
                count -= deletedRecords;
                
                // the trim closed the previous connection
                fc = FileUtil.openReadWrite(path);
                trimmed = true;
            }

            // A phone keeps the bytes past those the header rewrite writes; MicroEmulator's
            // openOutputStream() truncates the file, so the stored records are read first and put
            // back when the rewrite dropped them.
            final long storedSize = fc.fileSize();
            final byte[] stored = FileUtil.readFileBytes(path);

            output = fc.openDataOutputStream();

            // Rewrites version, the new count and the header at the start of the file. The records
            // are then appended at the current end of file.
            output.writeInt(version);

            final int newCount = count + entries.size();
            output.writeInt(newCount);

            if (header.length > 0) {
                output.write(header);
                lastHeader = header;
            } else {
                lastHeader = null;
            }

            output.close();

            if (fc.fileSize() < storedSize) {
                output = openOutput(fc, fc.fileSize());
                output.write(stored, 8 + headerLength, (int) storedSize - 8 - headerLength);
                output.close();
            }

            output = openOutput(fc, fc.fileSize());
            writeAll(entries, output);
            output.flush();

            // count changes only after the records have been flushed.
            count = newCount;

            output.close();
            return true;
        } catch (Exception e) {
            // Any failure during the write deletes the whole store, so its contents are lost.
            resetOnFinally = true;
            return false;
        } finally {
            FileUtil.closeQuietly(output);
            FileUtil.closeQuietly(fc);
            if (resetOnFinally) {
                reset();
            }
        }
    }

    // Drops the oldest records until at least the given number of bytes is freed.
    // Returns the number of records dropped, or -1 if the file could not be read or holds fewer bytes.
    // Does not touch the count here
    private static final int trimOldest(long bytes, FileConnection fc, final int headerLength) throws IOException {
        // Surviving records are copied into path + ".tmp", which then replaces the original file.
        final String tempPathName = fc.getURL() + ".tmp";
        boolean resetConn = false;
        boolean success = false;

        RecordReader rr = null;
        FileConnection tempFc = null;
        DataOutputStream output = null;

        try {
            rr = new RecordReader(fc, headerLength);

            if (!rr.isOpen()) {
                return -1;
            }

            int numberOfRecords;
            // Counting reads, and so skips, the records being dropped. Only whole records are
            // dropped: with bytes 300 and records of 200 and 200, both go. A result of -1 means
            // the file ran out first.
            if ((numberOfRecords = countRecordsUpTo(bytes, rr)) < 0) {
                return -1;
            }

            byte[] next;
            // Copying stops at end of file or at the first zero-length record.
            while ((next = rr.readBytes()) != null && next.length != 0) {
                if (output == null) {
                    tempFc = FileUtil.openReadWrite(tempPathName);
                    if (tempFc.exists()) {
                        tempFc.delete();
                    }
                    tempFc.create();
                    resetConn = true;

                    output = openOutput(tempFc, 0);

                    // Header holder
                    byte[] b = new byte[8 + headerLength];
                    output.write(b);
                }

                writeRecord(output, next);
            }

            // Replace fc with the tmp fc

            if (output != null) {
                output.flush();

                // The original is deleted before the rename so that the temp file can take its
                // name.
                fc.delete();
                fc.close();

                tempFc.rename(FileUtil.getFileName(fc.getURL()));
                fc = tempFc;
            } else {
                // No records remain, so empty the file.
                fc.truncate(0);
            }

            success = true;
            return numberOfRecords;
        } finally {
            RecordReader.closeQuietly(rr);

            FileUtil.closeQuietly(output);
            FileUtil.closeQuietly(fc);
            FileUtil.closeQuietly(tempFc);

            // The temp file is removed only if it was created and the replacement did not
            // complete.
            if (!success && resetConn) {
                FileUtil.deletePath(tempPathName);
            }
        }
    }

    // Returns an output stream without the exist status verification
    // Assumes the file exists
    private static final DataOutputStream openOutput(FileConnection fc, long offset) throws IOException {
        // Opens at the given byte offset. The file must already exist.
        return new DataOutputStream(new ChunkedOutputStream(fc.openOutputStream(offset), 512));
    }

    private static final void writeRecord(DataOutputStream output, byte b[]) throws IOException {
        // Layout is '*', then the int32 length, then the payload: 5 + length bytes on disk.
        output.write('*');
        output.writeInt(b.length);
        output.write(b);
    }

    private static int countRecordsUpTo(long bytes, RecordReader rr) throws IOException {
        long sumBytes = 0;
        int numRecords = 0;
        while (sumBytes < bytes) {
            byte[] b = rr.readBytes();
            if (b == null) {
                return -1;
            }
            sumBytes += b.length;
            numRecords++;
        }
        return numRecords;
    }

    private static void writeAll(final Vector entries, final DataOutputStream output) throws IOException {
        for (int j = 0; j < entries.size(); j++) {
            final StoreEntry object = (StoreEntry) entries.elementAt(j);
            writeRecord(output, object.getBytes());
        }
    }

    public final boolean isTrimmed() {
        return trimmed;
    }

    public final void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }
}

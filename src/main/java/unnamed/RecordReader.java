package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Iterates over a file of records.
 * 
 * The record list may start with a header whose size is known in advance.
 * 
 * Each record starts with a '*' marker followed by an int.
 */
public class RecordReader {

    /**
     * Returns true if both objects are equal or both are null.
     */
    public static final boolean objectsEqual(Object a, Object b) {
        // a == b already covers two nulls and the same instance.
        return (a == b) || ((a == null && b == null) || (a != null && a.equals(b)));
    }

    /**
     * Returns true if both strings are equal ignoring case or both are null.
     */
    public static final boolean stringsEqualIgnoreCase(String a, String b) {
        return (a == b) || ((a == null && b == null) || (a != null && a.equalsIgnoreCase(b)));
    }

    /**
     * Stays null when the file does not exist. In that case isOpen is false, readRecord returns
     * false and readBytes returns null.
     */
    DataInputStream input;
    FileConnection connection;

    /**
     * Constructs a new instance.
     */
    public RecordReader() {
    }

    /**
     * headerSize counts only the bytes after the 8-byte version and count, which the constructor
     * reads itself.
     */
    RecordReader(final FileConnection fc, final int headerSize) {
        this(fc, headerSize, (byte) 0);
    }

    RecordReader(final FileConnection fc, final int headerSize, final byte numCelTab) {
        try {
            this.connection = fc;
            if (connection.exists()) {
                input = new DataInputStream(new PrefetchInputStream(connection.openInputStream(), 512));
                input.readInt(); // version
                input.readInt(); // count
                input.skip(headerSize);
            }
        } catch (final Throwable t) {
            FileUtil.closeQuietly((InputStream) input);
            FileUtil.closeQuietly(connection);
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Returns true if the input stream has been opened.
     */
    public boolean isOpen() {
        return (input != null);
    }

    /**
     * Close the connection and the input stream.
     */
    public void close() {
        FileUtil.closeQuietly((InputStream) input);
        FileUtil.closeQuietly(connection);
    }

    /**
     * Reads Streamable properties from the input stream in order to construct the instance.
     */
    public boolean readRecord(Streamable streamable) throws IOException {
        // The int after '*' is read as a record ID here but as a byte length in readBytes, so a
        // file is meant for one of the two methods. End of stream (-1) or any other byte gives
        // false, and that byte is consumed.
        if (input != null && isRecordMarker(input)) {
            input.readInt(); // record ID
            streamable.readFields(input);
            return true;
        }
        return false;
    }

    /**
     * Reads the bytes of the next record from the input stream.
     */
    public byte[] readBytes() throws IOException {
        byte value[] = null;

        if (input != null && isRecordMarker(input)) {
            // The length comes from the file. A negative or very large value makes the allocation
            // fail, which is reported as an IOException.
            final int length = input.readInt();
            try {
                value = new byte[length];
            } catch (final Throwable t) {
                throw new IOException("Things got screwed up");
            }
            // Throws EOFException if the file ends before length bytes are read.
            input.readFully(value);
        }
        // Null means no further record or no file.
        return value;
    }

    /**
     * Reads the next byte and returns true if it is the record marker.
     */
    static boolean isRecordMarker(DataInputStream stream) throws IOException {
        // Verify record begins with '*'
        final int ch = stream.read();
        if (ch != '*') {
            return false;
        }
        return true;
    }

    /**
     * Closes the supplied RecordReader if it is non-null.
     * 
     * @param reader may be null.
     */
    public static void closeQuietly(final RecordReader reader) {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

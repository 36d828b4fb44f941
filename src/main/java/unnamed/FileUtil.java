package unnamed;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil {
    /**
     * First character of the platform's file.separator property, read once when the class loads;
     * getFileName splits on it, not on the '/' that file URLs use.
     */
    private static char fileSeparator = System.getProperty("file.separator").charAt(0);
    public static String basePath = null;

    private FileUtil() {
    }

    /**
     * A null argument is ignored and any exception from close is discarded, so a call in a finally
     * block cannot replace an exception already in flight; the overloads below behave the same way
     * for their own types.
     */
    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            ;
        }

    }

    public static void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            ;
        }

    }

    public static void closeQuietly(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            ;
        }

    }

    public static void closeQuietly(Writer writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Reads a boolean presence flag and then a modified-UTF string only when the flag is true,
     * which is the layout writeNullableString produces.
     */
    public static final String readNullableString(DataInput input) throws IOException {
        return input.readBoolean() ? input.readUTF() : null;
    }

    public static final void writeNullableString(String value, DataOutput output) throws IOException {
        if (value == null) {
            output.writeBoolean(false);
        } else {
            output.writeBoolean(true);
            output.writeUTF(value);
        }
    }

    public static String toFileUrl(String path) {
        if (path != null && path.trim().length() != 0) {
            if (path.startsWith("file://")) {
                return path;
            } else {
                String normalized = path.replace('\\', '/');
                StringBuffer buffer = new StringBuffer();
                buffer.append("file://");
                if (!normalized.startsWith("/")) {
                    buffer.append("/");
                }

                buffer.append(normalized);
                return buffer.toString();
            }
        } else {
            return null;
        }
    }

    /**
     * Both arguments may be plain paths or file URLs; returns true when the copy ran and false
     * when the target exists and overwrite is false.
     */
    public static boolean copyFile(String source, String target, boolean overwrite) throws IOException {
        if (source != null && target != null) {
            return copyFileImpl(source, target, overwrite, false);
        } else {
            throw new IOException("Invalid path");
        }
    }

    /**
     * Opens the source read-only (mode 1) and the target read-write (mode 3), then streams the
     * content across in 1024-byte chunks. Any exception, including an IOException, is rethrown as
     * an IOException without a message.
     */
    private static boolean copyFileImpl(String source, String target, boolean overwrite, boolean ignored) throws IOException {
        FileConnection sourceConnection = null;
        FileConnection targetConnection = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            try {
                sourceConnection = openConnection(toFileUrl(source), 1);
                targetConnection = openConnection(toFileUrl(target), 3);
                boolean exists = targetConnection.exists();
                if (!exists || overwrite) {
                    // An existing target is deleted first because create() throws on a file that
                    // already exists.
                    if (exists && overwrite) {
                        targetConnection.delete();
                    }

                    targetConnection.create();
                    in = sourceConnection.openInputStream();
                    out = targetConnection.openOutputStream();
                    byte[] buffer = new byte[1024];

                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }

                    boolean copied = true;
                    return copied;
                }

                boolean skipped = false;
                return skipped;
            } catch (Exception e) {
                throw new IOException();
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            closeQuietly(sourceConnection);
            closeQuietly(targetConnection);
        }
    }

    /**
     * Counts the non-null entries that list() yields, or returns -1 when the path is missing, is
     * not a directory, or an IOException occurs. The URL goes straight to Connector.open here,
     * without the encoding step in openConnection.
     */
    public static int countEntries(String path) {
        FileConnection connection = null;

        int count;
        try {
            connection = (FileConnection)Connector.open(toFileUrl(path));
            if (!connection.exists() || !connection.isDirectory()) {
                count = -1;
                return count;
            }

            count = 0;
            for(Enumeration entries = connection.list(); entries.hasMoreElements(); ) {
                if (entries.nextElement() != null) {
                    ++count;
                }
            }
        } catch (IOException e) {
            count = -1;
            return count;
        } finally {
            closeQuietly(connection);
        }

        return count;
    }

    public static void deletePath(String path) {
        deleteFile(toFileUrl(path));
    }

    /**
     * Expects a file URL rather than a plain path. A null URL or a missing file does nothing, and
     * an IOException is swallowed, so the caller cannot tell whether the delete happened.
     */
    public static void deleteFile(String url) {
        if (url != null) {
            FileConnection connection = null;

            try {
                connection = openConnection(url, 3);
                if (connection.exists()) {
                    connection.delete();
                }
            } catch (IOException e) {
                ;
            } finally {
                closeQuietly(connection);
            }

        }
    }

    /**
     * Each FileConnection in this class except the one in countEntries is opened here. The URL is
     * first passed through MiscUtils.percentEncode with '%' as its character argument, then opened
     * in the given Connector mode (1 read, 3 read-write).
     */
    public static FileConnection openConnection(String url, int mode) throws IOException {
        return (FileConnection)Connector.open(MiscUtils.percentEncode(url, new char[]{'%'}), mode);
    }

    public static FileConnection openReadWrite(String url) throws IOException {
        return openConnection(url, 3);
    }

    /**
     * With '/' as the separator, a/b/c.txt gives c.txt, a/b/ gives an empty string, and a path
     * without a separator is returned whole.
     */
    public static String getFileName(String path) {
        int index = path.lastIndexOf(fileSeparator);
        return index == -1 ? path : path.substring(index + 1);
    }

    /**
     * Returns null when the file does not exist. Otherwise the array is sized from fileSize() cast
     * to int and filled by readFully, which throws EOFException if the stream ends early.
     */
    public static byte[] readFileBytes(String url) throws IOException {
        FileConnection connection = null;
        DataInputStream stream = null;

        byte[] result;
        try {
            connection = openConnection(url, 3);
            if (connection.exists()) {
                stream = connection.openDataInputStream();
                int size = (int)connection.fileSize();
                byte[] data = new byte[size];
                stream.readFully(data);
                result = data;
                return result;
            }

            result = null;
        } finally {
            closeQuietly(stream);
            closeQuietly(connection);
        }

        return result;
    }

    /**
     * Creates the file when it is missing and replaces its content; the method either returns true
     * or throws, and never returns false.
     */
    public static boolean writeFileBytes(String url, byte[] data) throws IOException {
        return writeFileBytesImpl(url, data, false);
    }

    private static boolean writeFileBytesImpl(String url, byte[] data, boolean ignored) throws IOException {
        FileConnection connection = null;
        OutputStream stream = null;

        boolean written;
        try {
            connection = openConnection(url, 3);
            if (!connection.exists()) {
                connection.create();
            }

            stream = connection.openOutputStream();
            stream.write(data);
            stream.flush();
            // Writing from offset zero would leave the tail of a longer old file in place, so the
            // file is cut to data.length; for example, a 100-byte file rewritten with 40 bytes
            // ends at 40 bytes.
            connection.truncate((long)data.length);
            written = true;
        } finally {
            closeQuietly(stream);
            closeQuietly(connection);
        }

        return written;
    }

    /**
     * Returns false when the URL is not a directory or an IOException occurs, including the one
     * delete() throws when the directory still holds entries.
     */
    public static boolean deleteDirectory(String url) {
        FileConnection connection = null;

        boolean deleted;
        try {
            connection = openConnection(url, 3);
            if (!connection.isDirectory()) {
                deleted = false;
                return deleted;
            }

            deleteDirectoryContents(connection);
            connection.delete();
            deleted = true;
        } catch (IOException e) {
            deleted = false;
            return deleted;
        } finally {
            closeQuietly(connection);
        }

        return deleted;
    }

    /**
     * Entries ending with "/" are deleted recursively as directories.
     * All other entries are deleted as files. Failures on single entries are swallowed, so
     * leftovers only surface as a failing delete of the parent.
     */
    private static void deleteDirectoryContents(FileConnection directory) throws IOException {
        // Entry names are appended directly to the directory's URL, so nested entries are opened
        // through the same path as top-level ones, and deleteDirectory recurses one level for each
        // nested directory.
        String url = directory.getURL();
        Enumeration entries = directory.list();

        while(entries.hasMoreElements()) {
            String entry = (String)entries.nextElement();
            if (entry.endsWith("/")) {
                deleteDirectory(url + entry);
            } else {
                deleteFile(url + entry);
            }
        }

    }

    /**
     * Empties the directory but keeps the directory itself. Because per-entry failures are
     * swallowed, a true result does not show that every entry was removed.
     */
    public static boolean clearDirectory(String url) {
        FileConnection connection = null;

        boolean cleared;
        try {
            connection = openConnection(url, 3);
            if (!connection.isDirectory()) {
                cleared = false;
                return cleared;
            }

            deleteDirectoryContents(connection);
            cleared = true;
        } catch (IOException e) {
            cleared = false;
            return cleared;
        } finally {
            closeQuietly(connection);
        }

        return cleared;
    }

    public static void writeObjects(Vector objects, String path) throws IOException {
        writeObjectsWithHeader(objects, path, 0, (byte[])null, 256);
    }

    /**
     * Layout: when headerMagic is non-zero, the magic int, the header length (0 for a null header)
     * and the header bytes come first. Then come the object count and each element's writeFields
     * output in Vector order. A negative bufferSize falls back to 256, and each element must be
     * Streamable or the cast throws.
     */
    public static void writeObjectsWithHeader(Vector objects, String path, int headerMagic, byte[] header, int bufferSize) throws IOException {
        if (bufferSize < 0) {
            bufferSize = 256;
        }

        SafeFileWriter writer = null;

        try {
            writer = new SafeFileWriter(path);
            DataOutputStream out = writer.openDataOutputStream(bufferSize);
            if (headerMagic != 0) {
                out.writeInt(headerMagic);
                if (header != null) {
                    out.writeInt(header.length);
                    out.write(header);
                } else {
                    out.writeInt(0);
                }
            }

            out.writeInt(objects.size());

            for(int i = 0; i < objects.size(); ++i) {
                Streamable object = (Streamable)objects.elementAt(i);
                object.writeFields(out);
            }

            // Reached only after every object has been written; an exception before this point
            // skips commit and goes straight to closeQuietly.
            writer.commit();
        } finally {
            SafeFileWriter.closeQuietly(writer);
        }

    }

    public static void writeObject(Streamable object, String path) throws IOException {
        SafeFileWriter writer = null;

        try {
            writer = new SafeFileWriter(path);
            DataOutputStream out = writer.openDataOutputStream(256);
            object.writeFields(out);
            writer.commit();
        } finally {
            SafeFileWriter.closeQuietly(writer);
        }

    }

    public static Vector readObjects(String path, Class type, boolean deleteOnError) throws IOException {
        return readObjectsWithHeader(path, type, deleteOnError, 0, (ResourceReader)null, 256);
    }

    /**
     * A missing file leaves the object untouched. With deleteOnError, any failure while reading
     * deletes the file before the exception leaves this method.
     */
    public static void readObject(String path, Streamable object, boolean deleteOnError) throws IOException {
        FileConnection connection = null;
        DataInputStream stream = null;
        boolean failed = false;

        try {
            connection = openConnection(path, 3);
            if (connection.exists()) {
                stream = connection.openDataInputStream();
                object.readFields(stream);
            }
        } catch (IOException e) {
            failed = true;
            throw e;
        } catch (Exception e) {
            failed = true;
            throw new IOException("Failed to read object");
        } finally {
            closeQuietly(stream);
            closeQuietly(connection);
            if (deleteOnError && failed) {
                deleteFile(path);
            }

        }

    }

    /**
     * A missing file yields an empty Vector. Objects are built with type.newInstance, so type
     * needs an accessible no-argument constructor and must implement Streamable. A failure there,
     * or any other non-IO exception, becomes IOException("Failed to read objects").
     */
    public static Vector readObjectsWithHeader(String path, Class type, boolean deleteOnError, int headerMagic, ResourceReader headerReader, int bufferSize) throws IOException {
        if (bufferSize < 0) {
            bufferSize = 256;
        }

        FileConnection connection = null;
        DataInputStream stream = null;
        Vector objects = new Vector();
        boolean failed = false;

        try {
            connection = openConnection(path, 3);
            if (connection.exists()) {
                // A bufferSize above 1 wraps the raw stream in a PrefetchInputStream of that size;
                // 0 or 1 reads through the connection's own DataInputStream.
                if (bufferSize > 1) {
                    stream = new DataInputStream(new PrefetchInputStream(connection.openInputStream(), bufferSize));
                } else {
                    stream = connection.openDataInputStream();
                }

                // The first int is either the header magic (followed by a length-prefixed header and the count) or the count itself.
                int first = stream.readInt();
                int count;
                if (headerMagic != 0 && first == headerMagic) {
                    int headerLength = stream.readInt();
                    // The header is read in full and handed to headerReader as a separate stream,
                    // so headerReader cannot read past it into the object data.
                    byte[] header = new byte[headerLength];
                    stream.readFully(header);
                    count = stream.readInt();
                    headerReader.readColors(new DataInputStream(new ByteArrayInputStream(header)));
                } else {
                    count = first;
                }

                // The post-decrement runs the body exactly count times; a zero or negative count
                // reads no objects.
                while(count-- > 0) {
                    Streamable object = (Streamable)type.newInstance();
                    object.readFields(stream);
                    objects.addElement(object);
                }
            }
        } catch (IOException e) {
            failed = true;
            throw e;
        } catch (Exception e) {
            failed = true;
            throw new IOException("Failed to read objects");
        } finally {
            closeQuietly(stream);
            closeQuietly(connection);
            if (deleteOnError && failed) {
                deleteFile(path);
            }

        }

        return objects;
    }

    /**
     * Reads the int length prefix that writeByteArray writes; a negative length makes the
     * allocation throw NegativeArraySizeException.
     */
    public static byte[] readByteArray(DataInput input) throws IOException {
        int length = input.readInt();
        byte[] data = new byte[length];
        input.readFully(data);
        return data;
    }

    public static void writeByteArray(DataOutput output, byte[] data) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }

    /**
     * Copies the stream 256 bytes at a time into a growing buffer until read returns -1.
     */
    public static byte[] readAllBytes(InputStream in, int sizeHint) throws IOException {
        byte[] buffer = new byte[256];
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);

        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        return out.toByteArray();
    }

    public static String readPropertyFromFile(String path, String key) throws IOException {
        File file = File.getFile(path);
        if (!file.exists()) {
            return null;
        } else {
            String value = findPropertyInFile(file, key);
            return value;
        }
    }

    private static String findPropertyInFile(File file, String key) throws IOException {
        FileInputStream stream = null;

        String value;
        try {
            stream = new FileInputStream(file);
            value = findPropertyInStream(stream, key);
        } finally {
            closeQuietly(stream);
        }

        return value;
    }

    /**
     * Stops at the first line that starts with key, whether or not that line yields a value. The
     * value is the trimmed text after the first ':', and it is kept only when the untrimmed
     * remainder has at least 4 characters. With key Version, the line "Version: 1.2" gives 1.2 and
     * "Version:1" gives null; the prefix match also accepts "VersionX: abc".
     */
    private static String findPropertyInStream(InputStream stream, String key) throws IOException {
        LineReader reader = new LineReader(stream, "UTF-8", 100);
        String value = null;

        for(String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith(key)) {
                int colon = line.indexOf(':');
                if (colon != -1) {
                    String rest = line.substring(colon + 1, line.length());
                    if (rest.length() >= 4) {
                        value = rest.trim();
                    }
                }
                break;
            }
        }

        reader.close();
        return value;
    }
}

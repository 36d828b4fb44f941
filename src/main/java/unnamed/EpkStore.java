package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class EpkStore
{

    /**
     * ownerId fixes the file path: for id 7 it is basePath followed by "omb_7.bin".
     */
    EpkStore(int id)
    {
        ownerId = id;
    }

    final void delete()
    {
        FileUtil.deleteFile(getFilePath());
    }

    final void fetch(String url)
        throws IOException
    {
        if(url.startsWith("file://"))
        {
            byte data[];
            try
            {
                data = FileUtil.readFileBytes(url);
            }
            catch(Exception exception)
            {
                // Read errors fold into the null check below, so every read failure raises the
                // same IOException.
                data = null;
            }
            if(data == null)
                throw new IOException("Could not read EPK file");
            FileUtil.writeFileBytes(getFilePath(), data);
        } else
        {
            try
            {
                // A false result becomes an IOException, but the finally block below still runs
                // first.
                if(!FileUtil.copyFile(url, getFilePath(), true))
                    throw new IOException();
            }
            finally
            {
                // Runs whether the copy succeeded or not, so a failed copy also deletes the
                // source. The directory is the URL up to and including its last slash, so
                // "a/b/c.bin" gives "a/b/".
                FileUtil.deletePath(url);
                String directory = url.substring(0, url.lastIndexOf('/') + 1);
                // Remove the source directory once it is empty
                if(FileUtil.countEntries(directory) == 0)
                    FileUtil.deleteDirectory(FileUtil.toFileUrl(directory));
            }
        }
    }

    final byte[] readBlockOne()
    {
        return readBlock(1);
    }

    final byte[] readBlockTwo()
    {
        return readBlock(2);
    }

    /**
     * mode picks the hashStream operation, and only mode 2 passes the signing key.
     */
    private byte[] readBlock(int mode)
    {
        try
        {
            FileConnection connection = null;
            InputStream stream = null;
            boolean readFailed = false;
            try
            {
                connection = FileUtil.openConnection(getFilePath(), 1);
                stream = connection.openInputStream();
                byte key[] = null;
                if(mode == 2)
                    key = CertificateLoader.getSigningKey();
                // The result is computed before the finally block closes the stream and the
                // connection.
                return CryptoUtil.hashStream(stream, mode, null, key);
            }
            catch(IOException e)
            {
                // Only an IOException sets this flag, so other errors propagate and leave the
                // stored file in place.
                readFailed = true;
                throw e;
            }
            finally
            {
                FileUtil.closeQuietly(stream);
                FileUtil.closeQuietly(connection);
                // A file that could not be read is dropped
                if(readFailed)
                    FileUtil.deleteFile(getFilePath());
            }
        }
        catch(Throwable throwable)
        {
            // Rethrows the original throwable unchanged, so callers can receive an IOException
            // even though readBlock declares none.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns null on any failure, including the IOException rethrown by readBlock.
     */
    public final String readBlockAsString()
    {
        String text = null;
        try
        {
            byte data[] = readBlock(3);
            text = Base64Url.encode(data, false);
        }
        catch(Exception exception) { }
        return text;
    }

    private String getFilePath()
    {
        return (new StringBuffer()).append(FileUtil.basePath).append((new StringBuffer()).append("omb_").append(ownerId).append(".bin").toString()).toString();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        throw (T)thrown;
    }

    private final int ownerId;
}

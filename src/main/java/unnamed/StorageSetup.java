/*
 * Picks a data directory for FileUtil, trying a primary path and then a fallback, and fails
 * startup if neither works.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class StorageSetup
{

    private static String primaryPath = "file:///C:/predefjava/predefcollections/mb_data/";
    private static String fallbackPath = "file:///C:/predefjava/predefappsgames/mb_data/";
    private static boolean ready = false;

    public static final void ensureStorage()
    {
        if (!tryDirectory(primaryPath))
        {
            if (!tryDirectory(fallbackPath))
            {
                throw new IllegalStateException("Cannot start");
            }
        }
    }

    /**
     * An existing directory is accepted as it is. A newly created one must be readable and
     * writable, or it is deleted; otherwise it is marked hidden. Any exception counts as failure,
     * and the connection is closed in every case.
     */
    private static final boolean tryDirectory(String path)
    {
        FileConnection connection = null;

        try
        {
            connection = (FileConnection) Connector.open(path);

            if (!connection.exists())
            {
                connection.mkdir();

                if (!connection.canWrite() || !connection.canRead())
                {
                    connection.delete();
                    return false;
                }

                connection.setHidden(true);
            }

            // basePath is set only for the directory that passed.
            FileUtil.basePath = path;
            return true;

        }
        catch (Throwable e)
        {
            return false;

        }
        finally
        {
            FileUtil.closeQuietly(connection);
        }
    }

}

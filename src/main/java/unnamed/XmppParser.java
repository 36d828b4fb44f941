package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each parse uses a fresh StanzaHandler2 and reader. Both exist only while a parse runs.
 */
public final class XmppParser {

    private StanzaHandler2 handler = null;
    private boolean closeInputOnFinish;

    private boolean restartOnParse;
    private XmlStreamHandler reader = null;

    public XmppParser() {
        closeInputOnFinish = false;
    }

    /**
     * If the parser needs to mimick the XMPP transport initialization, this
     * function should be set to true.
     *
     * @param restart Whether to transmit an initial &lt;stream:stream&gt; tag and restart stream.
     */
    public final void setRestartOnParse(boolean restart) {
        this.restartOnParse = restart;
    }

    /**
     * Set whether the input for the parsing operation should be closed upon
     * completion of the message. Default is false.
     *
     * @param closeInputOnFinish if we should close the input InputStream
     *                           after parsing the entire root object.
     */
    public final void setCloseInputOnFinish(boolean closeInputOnFinish) {
        this.closeInputOnFinish = closeInputOnFinish;
    }

    /**
     * This has an effect only during a parse. Before or after one, the reader is null and the
     * value is dropped.
     */
    public final void setEncoding(String encoding) {
        if (reader != null) {
            reader.setStopTag(encoding);
        }
    }

    public final void setByteLimit(long limit) {
        if (reader != null) {
            reader.waitForFinish(limit);
        }
    }

    public final StanzaHandler2 getHandler() {
        return handler;
    }

    /**
     * Performs a parsing operation on the input stream and dispatches
     * responses to the appropriate event dispatcher.
     *
     * @throws IOException    an input stream reading operation failed.
     */
    public final void parse(InputStream in, ElementListener2 consumer) throws IOException {
        try {
            // Use the base stanza handler, which will check for any
            // XMPP messages that are accepted by handlers.
            handler = new StanzaHandler2(consumer);

            // Create the stream reader with the appropriate handler.
            reader = new XmlStreamHandler(in, handler);
            // For a restarting stream, simulate the initial stream tag as well.
            if (restartOnParse) {

                // The name stack then begins with "stream", which every pattern expects, and the
                // base depth becomes 1.
                handler.beginStream();
                reader.pushRoot();
            }
            reader.parse();
        } catch (Throwable t) {
            // Read failures reach the caller; any other failure ends the parse quietly.
            if (t instanceof IOException) {
                throw rethrow(t);
            }
        } finally {
            // This also runs when parsing fails.
            if (closeInputOnFinish) {

                FileUtil.closeQuietly(in);
            }
            // Cleanup the reader instance data structures.
            this.reader = null;
            // Once the fields are cleared, a later stop does nothing.
            this.handler = null;
        }
    }

    /**
     * Stops the parser if it is currently parsing either an object or a stream.
     */
    public final void stop() {
        StanzaHandler2 temp = handler;
        XmlStreamHandler tempReader = reader;
        if (temp != null) {
            temp.reset();
        }
        if (tempReader != null) {

            tempReader.resetStack();
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package unnamed;

import java.util.Vector;

/**
 * An Event that represents stream-feature elements in the init
 * handshake.
 *
 */
public final class StreamFeatures implements Event {

    /**
     * Event id 16. The lists start null and the flags false; only code that fills in the features
     * changes them.
     */
    public final int getEventId() {
        return 16;
    }

    /**
     * List of mechanisms.
     */
    public Vector mechanisms = null;

    /**
     * Other optional features.
     */
    public Vector optional = null;

    /**
     * Does this stream support starting TLS?
     */
    public boolean startTls = false;

    /**
     * Is TLS required on the stream?
     */
    public boolean required = false;

    /**
     * Compression entries.
     */
    public Vector compression = null;

    /**
     * Resource binding entries.
     */
    public Vector bind = null;

    /**
     * Is session required?
     */
    public boolean session = false;
}

package unnamed;

/**
 * An entity capabilities element of a presence; PresenceHandler reads it but keeps no data.
 */
public final class Capabilities {
}

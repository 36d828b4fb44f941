package unnamed;

/**
 * An attention element of a message; MessageHandler reads it but keeps no data.
 */
public final class Attention {
}

package unnamed;

/**
 * A configuration child of a pubsub event; MessageHandler reads it but keeps no data.
 */
public final class ConfigurationNode {
}

package unnamed;

/**
 * A stream opened by an Openable.
 */
public interface Stream {
}

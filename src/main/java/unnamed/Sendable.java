package unnamed;

/**
 * Marks a message that is sent to client applications over the local message API, in the
 * Conv-BEB layout of its writeTo method.
 */
public interface Sendable
{
}

package unnamed;

/**
 * Marker for a pub-sub request part the server sent; Iq keeps nothing of it.
 */
public final class PayloadI {
}

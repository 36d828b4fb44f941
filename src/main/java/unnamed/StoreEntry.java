package unnamed;

/**
 * Implemented by classes that can be stored in a single record on a fixed size store.
 */
public interface StoreEntry {
    /**
     * getLength drives the size checks before writing, and getBytes supplies what is written; the
     * two are expected to agree.
     */
    public byte[] getBytes();
    public int getLength();
}

package unnamed;

/**
 * Describes an ordering of object instances.
 */
public interface ObjectComparator {

    /**
     * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the first
     * argument is less than, equal to, or greater than the second.
     */
    int compare(Object a, Object b);
}

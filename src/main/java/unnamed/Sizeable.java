package unnamed;

/**
 * An entry whose size in bytes counts against a cache's capacity.
 */
public interface Sizeable {
	int size();
}

package unnamed;

/**
 * Listens for network changes reported by the ConnectionManager.
 */
public interface ConnectionListener {

	/**
	 * The network became usable.
	 */
	void enable();

	/**
	 * The network was lost.
	 */
	void disable();

	/**
	 * The network changed while it stayed usable, e.g. another bearer was taken.
	 */
	void touch();

}

package unnamed;

/**
 * Notified of changes to registrations.
 */
public interface PushRegistrationListener {
	/**
	 * Called when a registration is added.
	 *
	 * @param reg the registration
	 */
	public void onRegistered(ey reg);

	/**
	 * Called when a registration is updated.
	 *
	 * @param reg the registration
	 */
	public void onUpdated(ey reg);

	/**
	 * Called when a registration is removed.
	 *
	 * @param reg the registration
	 */
	public void onUnregistered(ey reg);

	/**
	 * Takes no registration argument, unlike the other callbacks.
	 */
	public void onRefresh();
}

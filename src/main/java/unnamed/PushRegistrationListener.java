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
	public void onRegistered(PushRegistration reg);

	/**
	 * Called when a registration is updated.
	 *
	 * @param reg the registration
	 */
	public void onUpdated(PushRegistration reg);

	/**
	 * Called when a registration is removed.
	 *
	 * @param reg the registration
	 */
	public void onUnregistered(PushRegistration reg);

	/**
	 * Takes no registration argument, unlike the other callbacks.
	 */
	public void onRefresh();
}

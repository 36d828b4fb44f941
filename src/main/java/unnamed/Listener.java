package unnamed;

/**
 * Told by UpdateChecker that a newer version of the application is available.
 */
public interface Listener {

	void onUpdateAvailable();

}

package unnamed;

/**
 * Supplies the settings of the streams a StreamFactory opens.
 */
public interface StreamConfig {

	/**
	 * Returns the current settings.
	 */
	Object getSettings();

}

package unnamed;

/**
 * Told by SettingsManager when the phone's language setting changes.
 */
public interface LanguageListener {

	void onLanguageChanged();

}

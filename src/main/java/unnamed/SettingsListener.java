/*
 * Called after saved settings change, with the mask built in SettingsManager2.setSettings.
 */
package unnamed;

public interface SettingsListener {
        void onSettingsChanged(int changes);
}

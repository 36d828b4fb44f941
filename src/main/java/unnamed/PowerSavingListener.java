package unnamed;

/**
 * Told the first value of the power_saving platform setting whenever it changes.
 */
public interface PowerSavingListener {
	void onPowerSavingChanged(String status);
}

package unnamed;

/**
 * Listens for the cellular radio setting of the phone.
 */
public interface RadioModeListener {

	/**
	 * Called when the cellular radio is switched on or off.
	 */
	void onRadioModeChanged(boolean enabled);

}

package unnamed;

/**
 * A task that follows the display: LoCoMidlet resumes it while the display is active and pauses
 * it while the display is off.
 */
public interface SessionCallback {

	/**
	 * The display went off.
	 */
	void pause();

	/**
	 * The display is active.
	 */
	void resume();

}

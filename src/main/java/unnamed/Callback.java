package unnamed;

/**
 * Told to release its resources, e.g. when the display goes off.
 */
public interface Callback {

	void onEvent();

}

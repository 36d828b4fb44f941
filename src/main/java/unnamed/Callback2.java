/*
 * Declares one callback, onChange, receiving an int and a capacity.
 */
package unnamed;

public interface Callback2 {

	void onChange(int i, int capacity);

}

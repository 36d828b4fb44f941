/*
 * A Publish subtype that holds one Boolean value, null until set.
 */
package unnamed;

public final class BooleanOption extends Publish {
	private Boolean value = null;
}

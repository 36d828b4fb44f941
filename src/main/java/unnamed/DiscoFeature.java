/*
 * One feature whose variable DiscoInfoQuery writes as a var attribute.
 */
package unnamed;

public final class DiscoFeature {
	public String variable = null;
}

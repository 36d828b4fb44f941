/*
 * Static, mutable connection settings; the private constructor prevents instances.
 */
package unnamed;

public final class XmppConstants {
	public static String bindUrl;
	public static String host;
	public static String hostAddress;

	private XmppConstants() {
	}
}

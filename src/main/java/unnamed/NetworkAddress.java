package unnamed;

/**
 * Tells which network the phone uses for data, and the local address on it.
 */
public final class NetworkAddress {

	/**
	 * Local address of the last connection to the notification server.
	 */
	static String localAddress = null;

	private NetworkAddress() {
	}

	/**
	 * True when the data bearer of the phone is a WLAN.
	 */
	public static boolean isWlanSelected() {
		return "WLAN".equals(System.getProperty("com.nokia.midp.impl.isa.network.databearer"));
	}

	/**
	 * True when a network other than the cellular one, a WLAN, is connected.
	 */
	public static boolean isNetworkAvailable() {
		return ConnectionManager.getInstance().wlan;
	}

	/**
	 * Returns the local IP address, or null before the first connection.
	 */
	public static String getLocalAddress2() {
		return localAddress;
	}
}

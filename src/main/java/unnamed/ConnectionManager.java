package unnamed;

/**
 * Follows the network state of the phone: the cellular network, the WLAN and the SIM slot in use.
 * Listeners are told when the network becomes usable, is lost or changes.
 */
public final class ConnectionManager implements PhoneStatusListener {

	/**
	 * True while the phone status service reports network changes to the manager.
	 */
	public static boolean enabled = false;

	private static ConnectionManager instance;

	private final NodeList listeners = new NodeList();
	private PhoneStatusService service = null;
	private RequestSender callback = null;
	/**
	 * Registered on a cellular network. Without the status service the phone counts as online.
	 */
	private boolean registered = true;
	/**
	 * A WLAN is connected.
	 */
	boolean wlan = false;

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	private ConnectionManager() {
		try {
			this.service = PhoneStatusService.getInstance();
			this.registered = isRegistered(this.service.getNetworkStatus()[0]);
			this.wlan = this.service.getWifiStatus();
			this.service.enableNetworkStatus(this);
			this.service.enableWifiStatus(this);
			enabled = true;
		} catch (Exception e) {
			if (this.service != null) {
				this.service.close();
			}
			this.service = null;
		}
	}

	private static boolean isRegistered(final String status) {
		return "Registered".equalsIgnoreCase(status);
	}

	/**
	 * Returns the SIM slot whose network is used.
	 */
	public final int getAccessMode() {
		return MiscUtils.getActiveSimSlot();
	}

	public final void addListener(final ConnectionListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public final void removeListener(final ConnectionListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * True while the phone is registered on a cellular network.
	 */
	public final synchronized boolean isOnline() {
		return this.registered;
	}

	/**
	 * True while a cellular network or a WLAN can carry data.
	 */
	public final synchronized boolean isUsable() {
		return this.registered || this.wlan;
	}

	public final void setCallback(final RequestSender callback) {
		this.callback = callback;
	}

	public final void clearCallback() {
		this.callback = null;
	}

	/**
	 * Stops following the phone; the next getInstance starts a new manager.
	 */
	public final void shutdown() {
		synchronized (ConnectionManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
		enabled = false;
		this.listeners.clear();
		if (this.service != null) {
			this.service.close();
			this.service = null;
		}
	}

	public final void onNetworkStatusChanged(final String status, final String detail) {
		final boolean usable;
		final boolean changed;
		synchronized (this) {
			usable = this.isUsable();
			changed = this.registered != isRegistered(status);
			this.registered = isRegistered(status);
		}
		this.notifyListeners(usable, changed);
	}

	public final void onSimStatusChanged(final String status, final String detail) {
	}

	public final void onWifiStatusChanged(final boolean connected) {
		final boolean usable;
		final boolean changed;
		synchronized (this) {
			usable = this.isUsable();
			changed = this.wlan != connected;
			this.wlan = connected;
		}
		this.notifyListeners(usable, changed);
	}

	/**
	 * Tells the listeners whether the network became usable, was lost or changed bearer.
	 */
	private void notifyListeners(final boolean wasUsable, final boolean changed) {
		final boolean usable = this.isUsable();
		if (wasUsable == usable && !changed) {
			return;
		}
		final NodeIterator iterator = this.listeners.iterator();
		ConnectionListener listener;
		while ((listener = (ConnectionListener) iterator.next()) != null) {
			try {
				if (!wasUsable && usable) {
					listener.enable();
				} else if (wasUsable && !usable) {
					listener.disable();
				} else {
					listener.touch();
				}
			} catch (Exception ex) {
				;
			}
		}
	}
}

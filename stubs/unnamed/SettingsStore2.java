package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the phone's platform-settings subscription API that SettingsManager uses. It holds
 * the settings of a phone in normal use: cellular_radio_mode "Enabled", power_saving "Disabled",
 * and language from microedition.locale (e.g. "en-GB" gives {"en", "GB"}). set() changes a value
 * as the phone's settings would and tells the subscribers of that key.
 */
public final class SettingsStore2 {
	private static final Hashtable values = new Hashtable();
	private static final Vector open = new Vector();
	private final Hashtable subscribers = new Hashtable();

	static {
		values.put("cellular_radio_mode", new String[] { "Enabled" });
		values.put("power_saving", new String[] { "Disabled" });
	}

	public static SettingsStore2 getInstance() {
		final SettingsStore2 store = new SettingsStore2();
		open.addElement(store);
		return store;
	}

	public void register(String key, SubscriptionListener listener) {
		subscribers.put(key, listener);
	}

	/**
	 * Always at least one element; an unknown key gives {""}.
	 */
	public String[] getValues(String key) {
		final String[] v = (String[]) values.get(key);
		if (v != null) return v;
		if ("language".equals(key)) {
			final String locale = System.getProperty("microedition.locale");
			return MiscUtils.split(locale == null ? "en" : locale.replace('_', '-'), '-');
		}
		return new String[] { "" };
	}

	public void close() {
		subscribers.clear();
		open.removeElement(this);
	}

	/**
	 * Changes a setting and notifies every open store's subscriber of the key.
	 */
	public static void set(String key, String[] newValues) {
		values.put(key, newValues);
		final Object[] stores = new Object[open.size()];
		open.copyInto(stores);
		for (int i = 0; i < stores.length; i++) {
			final SubscriptionListener l = (SubscriptionListener) ((SettingsStore2) stores[i]).subscribers.get(key);
			if (l != null) l.onSubscriptionChanged(key, newValues);
		}
	}
}

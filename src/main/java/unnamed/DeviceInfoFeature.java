package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The device info feature encapsulates the disco stuff. 
 * 
 */
public final class DeviceInfoFeature extends Feature {

	private static DeviceInfoFeature instance;
	
	private DeviceInfo deviceInfoData;
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public synchronized static DeviceInfoFeature getInstance() {
		if (instance == null) {
			instance = new DeviceInfoFeature();
		}
		return instance;
	}
	
	private DeviceInfoFeature() {
		super("omb", "mb.apps.node", "app-list");
		deviceInfoData = new DeviceInfo();
		// Device info is loaded here, so forms are filled before the first getInstance returns.
		loadDeviceInfo();
	}



	/**
	 * Clears the features
	 */
	public final synchronized void clear() {
		this.features.removeAllElements();
		// Every change to the feature list is persisted through save().
		save();
	}

	/**
	 * Adds a feature
	 * @param feature cannot be blank s. MiscUtils.isBlank()
	 * @return true if successful 
	 * @throws IllegalArgumentException if feature is <tt>blank</tt>
	 */
	public final synchronized boolean add(final String feature) {
		if (MiscUtils.isBlank(feature)) {
			throw new IllegalArgumentException("Empty id string");
		}
		// Duplicates return false without saving. Blank input throws before this lookup.
		if (contains(feature)) {
			return false;
		}
		else {
			this.features.addElement(feature);
			save();
		}
		return true;
	}

	/**
	 * Removes a feature
	 * @param id
	 * @return true if a node was removed, false otherwise
	 */
	public final synchronized boolean remove(final String id) {
		final int index;
		if ((index = this.features.indexOf(id)) == -1) {
			return false;
		}
		else {
			this.features.removeElementAt(index);
			save();
			return true;
		}
	}

	/**
	 * Returns <tt>true</tt> if the feature is present
	 * @param id
	 * @return
	 */
	private synchronized boolean contains(final String id) {
		if (this.features.indexOf(id) != -1) {
			return true;
		}
		return false;
	}

	public final CapsIq buildInfo(final RequestSender sender)
			throws ProtocolException {
		final CapsIq result = new CapsIq();
		result.ver = ver;
		result.node = node;
		result.hash = hash;
		result.ext = null;
		final ConnectionConfig config = sender.getConnectionConfig();
		// No connection config means no info can be built, so a ProtocolException is thrown.
		if (config == null) {
			throw new ProtocolException();
		}
		final JabberId userInfo = config.getUserInfo();
		String format = userInfo.format(true);
		final ServerConfig clientConfig = config.getClientInfo();
		result.setTo(clientConfig.getDomain());
		result.setFrom(format);
		return result;
	}

	/**
	 * Loads feature for device info
	 */
	public final void loadDeviceInfo() {
		final Vector forms = this.forms;
		// Forms are cleared first so that reloading does not duplicate fields.
		forms.removeAllElements();
		final Hashtable hashtable = new Hashtable();
		final String[] pairs = deviceInfoData.toPairs();
		// toPairs is read as a flat key, value array. An odd length makes pairs[i+1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i+=2) {
			String key = pairs[i];
			// Example: the pair "k", "v" becomes the variable "deviceinfo#k" with value "v".
			key = new StringBuffer().append("deviceinfo").append('#')
			.append(key).toString();
			final String value = pairs[i+1];
			FormField form;
			// Repeated keys add their values to the first field made for that key. Fields keep
			// first-seen order.
			if ((form = (FormField) hashtable.get(key)) == null) {
				form = new FormField();
				form.variable = key;
				form.addValue(value);
				hashtable.put(key, form);
				forms.addElement(form);
			}
			else {
				form.addValue(value);
			}
		}
		save();
	}
}

package unnamed;

import java.util.Vector;

/**
 * XEP-0115 entity capabilities: an identity, a list of features and extended data forms, from
 * which save() computes the verification string ver.
 */
public abstract class Feature {
	private final String category;
	private final String type;

	/** Feature strings, here the ids of the registered applications. */
	protected final Vector features = new Vector();
	/** FormField entries describing the device. */
	protected final Vector forms = new Vector();

	protected String node;
	protected String hash = "sha-1";
	protected String ver;

	protected Feature(String category, String node, String type) {
		this.category = category;
		this.node = node;
		this.type = type;
	}

	/**
	 * Recomputes ver as Base64(SHA-1(S)), S being "category/type//<", each feature sorted with
	 * "<", then each form field as "var<" followed by its values, each with "<".
	 */
	protected final synchronized void save() {
		final StringBuffer s = new StringBuffer();
		s.append(category).append('/').append(type).append("//<");
		final Vector sorted = new Vector();
		for (int i = 0; i < features.size(); i++) sorted.addElement(features.elementAt(i));
		MiscUtils.sortVector(sorted, new StringComparator());
		for (int i = 0; i < sorted.size(); i++) s.append(sorted.elementAt(i)).append('<');
		for (int i = 0; i < forms.size(); i++) {
			final FormField field = (FormField) forms.elementAt(i);
			s.append(field.variable).append('<');
			for (int j = 0; field.values != null && j < field.values.size(); j++) {
				s.append(field.values.elementAt(j)).append('<');
			}
		}
		try {
			ver = CryptoUtil.digestToBase64(s.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			ver = null;
		}
	}

	/**
	 * The current verification string, which changes with every change of features or forms.
	 */
	public final synchronized String getDeviceInfo() {
		return ver;
	}
}

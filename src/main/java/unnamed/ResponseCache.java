package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds entries in arrival order up to a capacity in bytes; entries pushed out are handed to the
 * caller. Also reads XEP-0004 data forms.
 */
public final class ResponseCache {
	/** Form types in the order of their codes, starting at 1. */
	private static final String[] FORM_TYPES = { "cancel", "form", "result", "submit" };

	/** Field types in the order of FormField's type codes, starting at 1. */
	private static final String[] FIELD_TYPES = { "boolean", "fixed", "hidden", "jid-multi",
			"jid-single", "list-multi", "list-single", "text-multi", "text-private", "text-single" };

	private final Vector entries = new Vector();
	private final int capacity;
	private int size = 0;

	public ResponseCache(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Returns the oldest entry, or null when empty.
	 */
	public final Object first() {
		return entries.isEmpty() ? null : entries.elementAt(0);
	}

	/**
	 * Appends the entry. While the total size exceeds the capacity, the oldest entries the filter
	 * accepts (any with a null filter) move to evicted, in order.
	 */
	public final void add(Sizeable entry, EntryFilter filter, Vector evicted) {
		entries.addElement(entry);
		size += entry.size();
		for (int i = 0; size > capacity && i < entries.size();) {
			Sizeable e = (Sizeable) entries.elementAt(i);
			if (filter == null || filter.accept(e)) {
				entries.removeElementAt(i);
				size -= e.size();
				evicted.addElement(e);
			} else {
				i++;
			}
		}
	}

	/**
	 * Removes every entry the filter accepts (all with a null filter), in order, adding them to
	 * out when it is not null.
	 */
	public final void evict(EntryFilter filter, Vector out) {
		for (int i = 0; i < entries.size();) {
			Sizeable e = (Sizeable) entries.elementAt(i);
			if (filter == null || filter.accept(e)) {
				entries.removeElementAt(i);
				size -= e.size();
				if (out != null) out.addElement(e);
			} else {
				i++;
			}
		}
	}

	public final int count(EntryFilter filter) {
		int n = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (filter == null || filter.accept(entries.elementAt(i))) n++;
		}
		return n;
	}

	public final void clear() {
		entries.removeAllElements();
		size = 0;
	}

	/**
	 * Reads a jabber:x:data form: its type and its fields with var, type, label, desc, required,
	 * values and options. An unknown type gives code 0.
	 */
	static ReportEvent1001 parseForm(XmlElement x) {
		final ReportEvent1001 form = new ReportEvent1001();
		form.kind = indexOf(FORM_TYPES, x.getAttribute("type")) + 1;
		for (Enumeration e = x.getChildrenNamed("field").elements(); e.hasMoreElements();) {
			final XmlElement f = (XmlElement) e.nextElement();
			final FormField field = new FormField();
			field.variable = f.getAttribute("var");
			field.label = f.getAttribute("label");
			field.typeCode = indexOf(FIELD_TYPES, f.getAttribute("type")) + 1;
			field.description = f.getChildText("desc", null);
			field.required = f.findChild("required") != null;
			for (Enumeration v = f.getTextsNamed("value").elements(); v.hasMoreElements();) {
				field.addValue((String) v.nextElement());
			}
			for (Enumeration o = f.getChildrenNamed("option").elements(); o.hasMoreElements();) {
				final XmlElement opt = (XmlElement) o.nextElement();
				final FormOption option = new FormOption();
				option.label = opt.getAttribute("label");
				option.value = opt.getChildText("value", null);
				if (field.options == null) field.options = new Vector();
				field.options.addElement(option);
			}
			form.add(field);
		}
		return form;
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) return i;
		}
		return -1;
	}
}

package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * XEP-0004: Data Forms. kind is the form type: 1 cancel, 2 form, 3 result, 4 submit; any other
 * value writes no type.
 */
public class BaseEvent implements XmlWritable {
	public int kind = 0;
	private final Vector fields = new Vector();

	public final void add(FormField field) {
		fields.addElement(field);
	}

	/**
	 * Returns the first field with the given var, or null.
	 */
	public final FormField getField(String var) {
		for (int i = 0; i < fields.size(); i++) {
			final FormField field = (FormField) fields.elementAt(i);
			if (RecordReader.objectsEqual(var, field.variable)) return field;
		}
		return null;
	}

	/**
	 * Returns the first value of the field with the given var, or null.
	 */
	public final String getValue(String var) {
		final FormField field = getField(var);
		if (field == null || field.values == null || field.values.isEmpty()) return null;
		return (String) field.values.elementAt(0);
	}

	public void writeTo(XmlWriter w) throws IOException {
		w.writeStartTag("x");
		w.writeAttribute("xmlns", "jabber:x:data");
		String type = null;
		switch (kind) {
			case 1:
				type = "cancel";
				break;
			case 2:
				type = "form";
				break;
			case 3:
				type = "result";
				break;
			case 4:
				type = "submit";
				break;
		}
		w.writeAttribute("type", type);
		w.closeStartTag();
		w.writeNodes(fields);
		w.writeEndTag("x");
	}
}

/*
 * Holds one data-form field and turns it into a field element through the XmlWriter calls in
 * writeTo, with typeCode translated into the type attribute. Values are gathered as Strings
 * through addValue, and options are handed to the writer's writeNodes after the values.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class FormField implements XmlWritable {
    public String label = null;
    /**
     * Codes 1 to 10 each map to one type name in writeTo; 0 and any other value leave the type
     * string null.
     */
    public int typeCode = 0;
    public String variable = null;
    public String description = null;
    public boolean required = false;
    /**
     * Stays null until addValue first runs and creates it; each entry is written as its own value
     * element.
     */
    public Vector values = null;
    public Vector options = null;

    public final void addValue(String s) {
        if (values == null) values = new Vector();
        values.addElement(s);
    }

    public final void writeTo(XmlWriter w) throws IOException {
        // label, var and type are attributes; desc, required, values and options come after.
        w.writeStartTag("field");
        w.writeAttribute("label", label);
        w.writeAttribute("var", variable);
        String ts = null;
        switch (typeCode) {
            case 1:
                ts = "boolean";
                break;
            case 2:
                ts = "fixed";
                break;
            case 3:
                ts = "hidden";
                break;
            case 4:
                ts = "jid-multi";
                break;
            case 5:
                ts = "jid-single";
                break;
            case 6:
                ts = "list-multi";
                break;
            case 7:
                ts = "list-single";
                break;
            case 8:
                ts = "text-multi";
                break;
            case 9:
                ts = "text-private";
                break;
            case 10:
                ts = "text-single";
                break;
        }
        w.writeAttribute("type", ts);
        w.closeStartTag();
        w.writeElement("desc", (Object) description);
        w.writeElement("required", null, required);
        w.writeElements(values, "value");
        w.writeNodes(options);
        w.writeEndTag("field");
    }
}

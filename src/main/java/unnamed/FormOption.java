/*
 * Serialises one data-form choice as an option element that carries a label attribute and a value
 * child.
 */
package unnamed;

import java.io.IOException;

/**
 * XEP-0004: Data Forms
 */
public final class FormOption implements XmlWritable {
    public String label = null;
    public String value = null;

    public final void writeTo(XmlWriter w) throws IOException {
        w.writeStartTag("option");
        w.writeAttribute("label", label);
        w.closeStartTag();
        w.writeElement("value", (Object) value);
        w.writeEndTag("option");
    }
}

/*
 * Writes a service discovery info IQ, GET by default. It writes a query element in discoNamespace
 * with its node and any extension entries, then identity elements, feature elements and, if forms
 * is non-empty, a result data form that wraps each FormField. An ErrorElement set on the request
 * comes after the query, inside the iq.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class DiscoInfoQuery extends IqRequest {
	public DiscoInfoQuery() {
		super(GET);
	}

	public String node = null;
	public Vector identities = null;
	public Vector features = null;
	public Vector forms = null;
	public String discoNamespace = "http://jabber.org/protocol/disco#info";

	public final void writeTo(XmlWriter paramXmlWriter) throws IOException {
		writeIqHeader(paramXmlWriter, true, true, false);
		paramXmlWriter.writeStartTag("query");
		paramXmlWriter.writeAttribute("xmlns", this.discoNamespace);
		paramXmlWriter.writeAttribute("node", this.node);
		// Extensions are written while the query start tag is still open, before closeStartTag.
		if (this.extensions != null) {
			this.extensions.writeTo(paramXmlWriter);
		}
		paramXmlWriter.closeStartTag();
		if (this.identities != null) {
			// identities must hold only DiscoIdentity objects, and features only DiscoFeature
			// objects; any other element makes the cast throw ClassCastException.
			for (Enumeration localEnumeration = this.identities
					.elements(); localEnumeration.hasMoreElements();) {
				DiscoIdentity localDiscoIdentity = (DiscoIdentity) localEnumeration.nextElement();
				paramXmlWriter.writeStartTag("identity");
				paramXmlWriter.writeAttribute("category", localDiscoIdentity.category);
				paramXmlWriter.writeAttribute("name", localDiscoIdentity.name);
				paramXmlWriter.writeAttribute("type", localDiscoIdentity.type);
				paramXmlWriter.closeEmptyTag();
			}
		}
		int i;
		FormField localFormField;
		if (this.features != null) {
			for (Enumeration localEnumeration = this.features
					.elements(); localEnumeration.hasMoreElements();) {
				DiscoFeature localDiscoFeature = (DiscoFeature) localEnumeration.nextElement();
				paramXmlWriter.writeStartTag("feature");
				paramXmlWriter.writeAttribute("var", localDiscoFeature.variable);
				paramXmlWriter.closeEmptyTag();
			}
		}

		// An empty forms vector produces no x element at all, not an empty form.
		if ((this.forms != null) && (this.forms.size() > 0)) {
			paramXmlWriter.writeStartTag("x");
			paramXmlWriter.writeAttribute("xmlns", "jabber:x:data");
			paramXmlWriter.writeAttribute("type", "result");
			paramXmlWriter.closeStartTag();

			for (i = 0; i < this.forms.size(); i++) {
				localFormField = (FormField) this.forms.elementAt(i);
				localFormField.writeTo(paramXmlWriter);
			}
			paramXmlWriter.writeEndTag("x");
		}

		paramXmlWriter.writeEndTag("query");

		// The error goes after the query payload and before the iq closes.
		writeError(paramXmlWriter);
		paramXmlWriter.writeEndTag("iq");
	}

	public NameValueList extensions = null;
}

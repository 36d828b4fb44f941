/*
 * Reads a stream features element into a StreamFeatures and registers it. It also stores
 * server-announced namespaces in static fields of XmppNamespaces, which later code shares. Each
 * child is matched by its tag, and unknown tags are ignored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class FeaturesHandler extends PacketHandler {
	
	public final boolean handle(XmlElement packet) {
		StreamFeatures e = new StreamFeatures();
		// Most branches reassign xmlns, so the mechanisms branch tests the namespace of the
		// mechanisms element itself.
		String xmlns = packet.getAttribute("xmlns");
		Vector v = packet.getChildren();
		for (Enumeration j = v.elements(); j.hasMoreElements();) {
			XmlElement s = (XmlElement) j.nextElement();
			String t = s.getTag();
			if ("starttls".equals(t)) {
				xmlns = s.getAttribute("xmlns");
				s.findChild("required");
			} else if ("mechanisms".equals(t)) {
				xmlns = s.getAttribute("xmlns");
				Vector u = s.getChildren();
				if (u == null) continue;
				for (Enumeration i = u.elements(); i.hasMoreElements();) {
					XmlElement y = (XmlElement) i.nextElement();
					if ("mechanism".equals(y.getTag())) {
						// Mechanism names go to mechanisms under the standard SASL namespace and
						// to optional otherwise. Each vector is created on first use.
						if ("urn:ietf:params:xml:ns:xmpp-sasl".equals(xmlns)) {
							String sa = y.getText();
							if (e.mechanisms == null) e.mechanisms = new Vector();
							e.mechanisms.addElement(sa);
						} else { // mechanisms outside the standard SASL namespace
							// A non-blank foreign namespace replaces the shared SASL namespace for
							// later use.
							if (!MiscUtils.isBlank(xmlns)) XmppNamespaces.saslNamespace = xmlns;
							
							String sa = y.getText();
							if (e.optional == null) e.optional = new Vector();
							e.optional.addElement(sa);
						}
					}
				}
			} else if ("register".equals(t)) {
				xmlns = s.getAttribute("xmlns");
			}
			else if ("bind".equals(t)) {
				xmlns = s.getAttribute("xmlns");
				if (!MiscUtils.isBlank(xmlns)) XmppNamespaces.bindNamespace = xmlns;
				
				// A bind feature sets startTls, and a session feature sets required; these flags
				// follow the code, not the field names.
				e.startTls = true;
			} else if ("session".equals(t)) {
				xmlns = s.getAttribute("xmlns");
				e.required = true;
			} else if ("compression".equals(t)) {
				// The texts of all method children become the compression list. For compressx they
				// go to bind instead, and session is set.
				Vector w = s.getTextsNamed("method");
				e.compression = w;
			} else if ("compressx".equals(t)) {
				xmlns = s.getAttribute("xmlns");
				if (!MiscUtils.isBlank(xmlns)) XmppNamespaces.zlibNamespace = xmlns;
				
				Vector w = s.getTextsNamed("method");
				e.bind = w;
				e.session = true;
			} else if ("starttls_zlib".equals(t)) {
				xmlns = s.getAttribute("xmlns");
				if (!MiscUtils.isBlank(xmlns)) XmppNamespaces.serverNamespace = xmlns;
			} else if ("starttlsx".equals(t)) {
				xmlns = s.getAttribute("xmlns");
				if (!MiscUtils.isBlank(xmlns)) XmppNamespaces.clientNamespace = xmlns;
			}
		}
		register(e);
		return true;
	}
	
}

package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * XEP-0060 affiliation of a JID with a node. Codes follow the names in order: 1 member, 2 none,
 * 3 outcast, 4 owner, 5 publish-only, 6 publisher; an unknown name gives 0.
 */
public final class PubSubAffiliation implements XmlWritable {
	private static final String[] NAMES = { "member", "none", "outcast", "owner", "publish-only",
			"publisher" };

	public String jid;
	public int affiliation;

	public PubSubAffiliation(AttributeSource attributes) {
		this(attributes.asMap());
	}

	public PubSubAffiliation(Hashtable attributes) {
		this.jid = (String) attributes.get("jid");
		final String name = (String) attributes.get("affiliation");
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) this.affiliation = i + 1;
		}
	}

	public PubSubAffiliation(int affiliation, String jid) {
		this.affiliation = affiliation;
		this.jid = jid;
	}

	public final void writeTo(XmlWriter w) throws IOException {
		w.writeStartTag("affiliation");
		w.writeAttribute("jid", jid);
		w.writeAttribute("affiliation",
				affiliation >= 1 && affiliation <= NAMES.length ? NAMES[affiliation - 1] : null);
		w.closeEmptyTag();
	}
}

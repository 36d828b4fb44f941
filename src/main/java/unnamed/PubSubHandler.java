/*
 * Parses the pubsub children of an iq element, building one Iq per pubsub child and dispatching
 * each command by tag either to a payload setter or to a parse helper. All commands inside one
 * pubsub element accumulate on the same Iq. That Iq is registered only if at least one command tag
 * was recognised, and it carries the outer element's id, to, from, type and any ErrorStanza
 * extension. handle returns true when any Iq was registered.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A handler for xmpp pubsub related stanzas.
 * 
 */
public final class PubSubHandler extends PacketHandler {

	public final boolean handle(final XmlElement element) {
		String str;
		final String id = element.getAttribute("id");
		final String to = element.getAttribute("to");
		str = element.getAttribute("from");
		final String from = str;
		str = element.getAttribute("type");
		final String type = str;
		boolean result = false;
		// Each child of the iq is checked separately, and only children tagged pubsub produce a
		// stanza, so an iq with two pubsub children can register two Iq objects.
		for (int i = 0; i < element.getChildCount(); i++) {
			final XmlElement child = element.getChild(i);
			Stanza2 s = null;
			String tag = child.getTag();
			if ("pubsub".equals(tag)) {
				Iq iq = new Iq();
				// The pubsub element's own attributes are kept on the Iq as its params.
				iq.setParams(child.getAttributes());
				boolean handled = false;
				for (int j = 0; j < child.getChildCount(); j++) {
					final XmlElement command = child.getChild(j);
					String operation = command.getTag();
					// known starts true and is cleared only by the final else, so any listed tag,
					// even one with missing attributes, marks the pubsub element as handled.
					boolean known = true;
					if ("create".equals(operation)) {
						str = command.getAttribute("node");
						iq.setThread(str);
					} else if ("configure".equals(operation)) {
						str = command.getAttribute("node");
						iq.setName(str);
						XmlElement form;
						// A form is parsed only when the command's first child is an x element; an
						// x placed later among the children is ignored.
						if ((form = command.getFirstChild()) != null
								&& "x".equals(form.getTag())) {
							final ReportEvent1001 query = ResponseCache
									.parseForm(form);
							iq.setQuery(query);
						}
					} else if ("subscribe".equals(operation)) {
						final Payload22 subscribe = new Payload22();
						command.getAttribute("jid");
						command.getAttribute("node");
						iq.setPayloadB(subscribe);
					} else if ("options".equals(operation)) {
						// SubscribeOptions is built from the command itself; its options form is
						// set only when the first child is x.
						final SubscribeOptions options = new SubscribeOptions(command);
						XmlElement form;
						if ((form = command.getFirstChild()) != null
								&& "x".equals(form.getTag())) {
							final ReportEvent1001 query = ResponseCache
									.parseForm(form);
							options.options = query;
						}
						iq.setPayloadC(options);
					} else if ("affiliations".equals(operation)) {
						str = command.getAttribute("node");
						iq.setSubject(str);
						final EntryList entryList = new EntryList();
						final Vector v;
						// Non-affiliation children are skipped, and each affiliation becomes one
						// entry built from its attributes; the entries vector is created on the
						// first affiliation, and the list is attached even when it holds none.
						if ((v = command.getChildren()) != null) {
							final Enumeration<XmlElement> en = v.elements();
							while (en.hasMoreElements()) {
								final XmlElement affiliation = en.nextElement();
								if (!"affiliation".equals(affiliation.getTag())) {
									continue;
								}
								final PubSubAffiliation entry = new PubSubAffiliation(
										affiliation.getAttributes());
								if (entryList.entries == null) {
									entryList.entries = new Vector<>();
								}
								entryList.entries.addElement(entry);
							}
						}
						iq.setExtras(entryList);
					} else if ("items".equals(operation)) {
						// items, publish, retract, subscription and subscriptions are parsed by
						// helpers that each attach one payload object to the Iq.
						parseItems(iq, command);
					} else if ("publish".equals(operation)) {
						parsePublish(iq, command);
					} else if ("retract".equals(operation)) {
						parseRetract(iq, command);
					} else if ("subscription".equals(operation)) {
						parseSubscription(iq, command);
					} else if ("subscriptions".equals(operation)) {
						parseSubscriptions(iq, command);
					} else if ("unsubscribe".equals(operation)) {
						final PayloadI unsubscribe = new PayloadI();
						command.getAttribute("jid");
						command.getAttribute("node");
						command.getAttribute("subid");
						iq.setPayloadI(unsubscribe);
					} else if ("delete".equals(operation)) {
						final Payload2 delete = new Payload2();
						command.getAttribute("node");
						iq.setPayloadA(delete);
					} else {
						known = false;
					}
					if (known) {
						handled = true;
					}
				}
				// A pubsub element with no commands, or only unrecognised ones, yields no stanza.
				s = handled ? iq : null;
			}
			if (s == null)
				continue;
			// The same error extension is attached to every Iq this element produces.
			if (this.extension != null
					&& this.extension instanceof ErrorStanza) {
				s.setError((ErrorStanza) this.extension);
			}
			s.setId(id);
			s.setTo(to);
			s.setFrom(from);
			s.setType(type);
			PacketHandler.register(s);
			result = true;
		}
		return result;
	}

	/**
	 * When max_items is missing or not numeric, index keeps its default value.
	 */
	private static void parseItems(final Iq iq, final XmlElement command) {
		String str;
		final Items items = new Items();
		// For example, max_items="10" sets index to 10; a negative number is accepted as it is.
		str = command.getAttribute("max_items");
		if (str != null) {
			try {
				final int maxItems = Integer.parseInt(str);
				items.index = maxItems;
			} catch (NumberFormatException e) {
				// index keeps its default value
			}
		}
		str = command.getAttribute("node");
		items.node = str;
		str = command.getAttribute("subid");
		items.subid = str;
		final Vector v;
		// Only item children count, each contributing one Item3 carrying its id, in document
		// order.
		if ((v = command.getChildren()) != null) {
			final Enumeration<XmlElement> en = v.elements();
			while (en.hasMoreElements()) {
				final XmlElement itemElement = en.nextElement();
				if (!"item".equals(itemElement.getTag())) {
					continue;
				}
				final Item3 item3 = new Item3();
				str = itemElement.getAttribute("id");
				item3.id = str;
				items.addItem(item3);
			}
		}
		iq.setPayloadD(items);
	}

	/**
	 * Builds a Publish from the node attribute and one Item3 per item child, keeping only each
	 * item's id, and attaches it as payload E.
	 */
	private static void parsePublish(final Iq iq, final XmlElement command) {
		String str;
		final Publish publish = new Publish();
		str = command.getAttribute("node");
		publish.node = str;
		final Vector v;
		if ((v = command.getChildren()) != null) {
			final Enumeration<XmlElement> en = v.elements();
			while (en.hasMoreElements()) {
				final XmlElement itemElement = en.nextElement();
				if (!"item".equals(itemElement.getTag())) {
					continue;
				}
				final Item3 item3 = new Item3();
				str = itemElement.getAttribute("id");
				item3.id = str;
				publish.addItem(item3);
			}
		}
		iq.setPayloadE(publish);
	}

	/**
	 * Builds an ItemHolder of retracted item ids and attaches it as payload F; holder.items is
	 * created on the first item child and left untouched when there are none.
	 */
	private static void parseRetract(final Iq iq, final XmlElement command) {
		String str;
		final ItemHolder holder = new ItemHolder();
		command.getAttribute("node");
		str = command.getAttribute("notify");
		if ("1".equals(str) || "true".equals(str))
			new Boolean(true);
		else if ("0".equals(str) || "false".equals(str))
			new Boolean(false);
		final Vector v;
		if ((v = command.getChildren()) != null) {
			final Enumeration<XmlElement> en = v.elements();
			while (en.hasMoreElements()) {
				final XmlElement itemElement = en.nextElement();
				if (!"item".equals(itemElement.getTag())) {
					continue;
				}
				final Item3 item3 = new Item3();
				str = itemElement.getAttribute("id");
				item3.id = str;
				Vector<Item3> items = holder.items;
				if (items == null) {
					items = holder.items = new Vector<Item3>();
				}
				items.addElement(item3);
			}
		}
		iq.setPayloadF(holder);
	}

	/**
	 * Builds one Subscription2 from the command element itself and attaches it as payload G.
	 */
	private static void parseSubscription(final Iq iq, final XmlElement command) {
		final Subscription2 subscription = new Subscription2(command);
		final Vector v;
		if ((v = command.getChildren()) != null) {
			final Enumeration<XmlElement> en = v.elements();
			while (en.hasMoreElements()) {
				final XmlElement optionsElement = en.nextElement();
				if (!"subscribe-options".equals(optionsElement.getTag()))
					continue;
				final XmlElement option;
				if ((option = optionsElement.getFirstChild()) != null) {
					"required".equals(option.getTag());
				}
			}
		}
		iq.setPayloadG(subscription);
	}

	/**
	 * Builds a NodeSubscriptions for the command's node, adding one Subscription2 per subscription
	 * child in document order; other child tags are skipped.
	 */
	private static void parseSubscriptions(final Iq iq, final XmlElement command) {
		String str;
		final NodeSubscriptions subscriptions = new NodeSubscriptions();
		str = command.getAttribute("node");
		subscriptions.node = str;
		final Vector v;
		if ((v = command.getChildren()) != null) {
			final Enumeration<XmlElement> en = v.elements();
			while (en.hasMoreElements()) {
				final XmlElement subscriptionElement = en.nextElement();
				if (!"subscription".equals(subscriptionElement.getTag())) {
					continue;
				}
				final Subscription2 subscription = new Subscription2(subscriptionElement);
				final Vector v2;
				if ((v2 = subscriptionElement.getChildren()) != null) {
					final Enumeration<XmlElement> en2 = v2.elements();
					while (en2.hasMoreElements()) {
						final XmlElement optionsElement = en2.nextElement();
						if (!"subscribe-options".equals(optionsElement.getTag()))
							continue;
						final XmlElement option;
						if ((option = optionsElement.getFirstChild()) != null) {
							"required".equals(option.getTag());
						}
					}
				}
				subscriptions.addSubscription(subscription);
			}
		}
		iq.setPayloadH(subscriptions);
	}

}

/*
 * Covers both directions of the XMPP stanza code without a network. One test feeds a fixed server
 * stream through a pipe into StreamReader, and a Recorder registered with EventDispatcher collects
 * the dispatched events and lets the test wait for them. The other test writes a sequence of
 * client stanzas with XmlWriter into memory and reparses the whole output with a namespace-aware
 * DOM parser. Reading depends on setup order: the listener is added before the reader is created,
 * and the subscriptions parser is only added once the stream-open event arrives. The DOM check
 * works only because StreamOpen and StreamClose wrap all the stanzas into one document.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XMPP stanzas both ways: a recorded server stream read by StreamReader into events, and the
 * client's outgoing stanzas written by XmlWriter.
 */
public class StanzaStreamTest {

	/**
	 * One recorded stream holds one of each stanza the reading test checks: features, SASL
	 * challenge, success with a cookie attribute, bind, empty and NID results, an auth get, an
	 * error iq, pubsub subscriptions, a headline message and a closing stream error. The newline
	 * after each stanza puts whitespace between stanzas into the input as well.
	 */
	private static final String SERVER_STREAM = "<?xml version='1.0'?>"
			+ "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='example.com' version='1.0'>\n"
			+ "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism><mechanism>DIGEST-MD5</mechanism></mechanisms></stream:features>\n"
			+ "<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>cmVhbG09ImV4YW1wbGUuY29tIg==</challenge>\n"
			+ "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl' xmlns:nx='http://nokia.com/protocol/xmpp' nx:xc='COOKIE1'/>\n"
			+ "<iq type='result' id='b1' to='user@example.com'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>user@example.com/res</jid></bind></iq>\n"
			+ "<iq type='result' id='s2' from='example.com'/>\n"
			+ "<iq type='result' id='n3' from='example.com'><nid xmlns='http://ovi.com/protocols/mb#nid'><value>NID-42</value></nid></iq>\n"
			+ "<iq type='get' id='a5' from='example.com' to='user@example.com/res'><auth xmlns='http://ovi.com/protocols/mb#auth' app='app.one'><nonce>N1</nonce></auth></iq>\n"
			+ "<iq type='error' id='e6'><nid xmlns='http://ovi.com/protocols/mb#nid'/><error type='cancel' code='404'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>\n"
			+ "<iq type='result' id='p4'><pubsub xmlns='http://jabber.org/protocol/pubsub' xmlns:mb='http://ovi.com/protocols/mb'>"
			+ "<subscriptions node='/app/news' mb:app='app.one'><subscription node='/app/news' jid='user@example.com' subscription='subscribed' mb:app='app.one' mb:mod='m1'/></subscriptions></pubsub></iq>\n"
			+ "<message type='headline' from='svc@example.com' to='user@example.com/res' id='M1'>"
			+ "<event xmlns='http://jabber.org/protocol/pubsub#event' xmlns:mb='http://ovi.com/protocols/mb'>"
			+ "<items node='/app/news' mb:toapp='app.one' mb:fromapp='src' mb:stack-receipt-id='R1'>"
			+ "<item id='I1' publisher='svc@example.com' timestamp='2011-01-01T00:00:00Z'><mb:title>T</mb:title>"
			+ "<mb:payload ctype='text/plain' enc='string'>hello &amp; bye</mb:payload></item></items></event></message>\n"
			+ "<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/><text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>Replaced</text></stream:error>\n";

	/** Collects the dispatched events; on stream open it registers the subscriptions parser. */
	private static final class Recorder implements ResultListener, DiscoListener {
		/**
		 * Every dispatched event in arrival order; await scans it from the start, so an event that
		 * came before await was called is still found.
		 */
		final Vector events = new Vector();
		/**
		 * Filled by onSubscriptions, not through events.
		 */
		final Vector subscriptions = new Vector();
		/**
		 * Set by the test right after the reader is built; no stream bytes are written until then,
		 * so onEvent never meets a null reader on stream open.
		 */
		StreamReader reader;
		String subscriptionsId;

		public synchronized void onEvent(Event event) {
			if (event instanceof StreamOpenEvent) {
				// Adding the SubscriptionsParser at stream open puts it on the handler before the
				// p4 pubsub result is read; the subscriptions checks below depend on that.
				reader.getParser().getHandler().addListener(new SubscriptionsParser(this));
			}
			events.addElement(event);
			// Wakes any await blocked in wait so it rescans the list.
			notifyAll();
		}

		public synchronized void onSubscriptions(String app, String node, String id,
				Subscription3[] subs, int count, boolean complete) {
			subscriptionsId = id;
			// Only the first count entries of subs are taken, so the array may be longer than the
			// delivered count.
			for (int i = 0; i < count; i++) {
				subscriptions.addElement(subs[i]);
			}
		}

		public void onItems(String node, String id, ItemInfo[] items, int count, boolean complete) {
		}

		/**
		 * Returns the first recorded event of the type, or null after 5 s in total. Each wake-up
		 * recomputes the time left, so a notify for an unrelated event does not extend the
		 * deadline. For example, woken after 1200 ms, it waits at most 3800 ms more.
		 */
		synchronized Event await(Class type) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (true) {
				for (int i = 0; i < events.size(); i++) {
					if (type.isInstance(events.elementAt(i))) {
						return (Event) events.elementAt(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				wait(left);
			}
		}
	}

	@Test
	public void serverStreamGivesEvents() throws Exception {
		Recorder rec = new Recorder();
		EventDispatcher.getInstance().addListener(rec);
		StreamDispatcher.init(null);
		PipedOutputStream server = new PipedOutputStream();
		// A 4096-byte pipe buffer: the whole stream is written from this thread, so any write
		// beyond the buffer blocks until the reader drains it.
		PipedInputStream socketIn = new PipedInputStream(server, 4096);
		try {
			// The reader is created before any bytes are written and the test goes on to write, so
			// its reading must run off this thread; stop in finally ends it.
			rec.reader = new StreamReader(socketIn, null, false);
			server.write(SERVER_STREAM.getBytes("UTF-8"));
			server.flush();

			// The stream error is awaited first because it is the last stanza. Once it is
			// recorded, every earlier stanza has been dispatched, so the awaits that follow find
			// their events at once.
			StreamError error = (StreamError) rec.await(StreamError.class);
			assertNotNull(error);
			assertEquals(StreamError.CONFLICT.intValue(), error.getCode());
			assertEquals("Replaced", error.getText());

			StreamFeatures features = (StreamFeatures) rec.await(StreamFeatures.class);
			assertEquals("DIGEST-MD5", features.mechanisms.elementAt(1));
			// Challenge and success texts are kept as sent, not decoded; the success text comes
			// from the nx:xc attribute of an empty element.
			assertEquals("cmVhbG09ImV4YW1wbGUuY29tIg==", ((SaslChallengeEvent) rec.await(SaslChallengeEvent.class)).text);
			assertEquals("COOKIE1", ((SaslSuccessEvent) rec.await(SaslSuccessEvent.class)).text);

			// The bind result arrives as StanzaType22, with the bound JID as its body and the iq
			// type read back as IqRequest.RESULT through getToIndex.
			StanzaType22 bind = (StanzaType22) rec.await(StanzaType22.class);
			assertEquals("user@example.com/res", bind.getBody());
			assertEquals("b1", bind.getId());
			assertEquals("user@example.com", bind.getTo());
			assertEquals(IqRequest.RESULT, bind.getToIndex());

			StanzaType6 empty = (StanzaType6) rec.await(StanzaType6.class);
			assertEquals("s2", empty.getId());
			assertEquals("example.com", empty.getFrom());
			assertEquals(IqRequest.RESULT, empty.getToIndex());

			StanzaType40 nid = (StanzaType40) rec.await(StanzaType40.class);
			// For the NID result, the text of the value child is what getNamespace returns.
			assertEquals("NID-42", nid.getNamespace());
			assertEquals("n3", nid.getId());

			AuthChallenge challenge = (AuthChallenge) rec.await(AuthChallenge.class);
			// getType gives the raw type text, which parseType maps to IqRequest.GET.
			assertEquals(IqRequest.GET, IqRequest.parseType(challenge.getType()));
			assertEquals("a5", challenge.getId());
			assertEquals("example.com", challenge.getFrom());
			assertEquals("N1", challenge.getNonce());
			ErrorStanza failed = (ErrorStanza) rec.await(ErrorStanza.class);
			assertEquals("e6", failed.getId());
			assertEquals(IqRequest.ERROR, failed.getToIndex());
			// The condition is taken from the item-not-found child, resolved to its name through
			// the value getLimit returns; the code attribute 404 is not what is checked.
			assertEquals("item-not-found", StanzaErrors.getErrorConditionName(failed.getLimit()));

			// The p4 result reaches onSubscriptions rather than the awaited events, and
			// subscription='subscribed' is read as state 3.
			assertEquals("p4", rec.subscriptionsId);
			Subscription3 sub = (Subscription3) rec.subscriptions.elementAt(0);
			assertEquals("app.one", sub.app);
			assertEquals("m1", sub.module);
			assertEquals("/app/news", sub.node);
			assertEquals(3, sub.state);

			// The headline message is delivered as a Presence: its id lands in text, from in
			// status and to in show.
			Presence message = (Presence) rec.await(Presence.class);
			assertEquals(4, message.priority);
			assertEquals("M1", message.text);
			assertEquals("svc@example.com", message.status);
			assertEquals("user@example.com/res", message.show);
			// Namespace declarations and prefixed attributes are kept as raw name-value pairs and
			// looked up by their qualified names through resolve.
			assertEquals("http://ovi.com/protocols/mb", message.extension.resolve("xmlns:mb"));
			Items items = message.extension.item;
			assertEquals("/app/news", items.node);
			assertEquals("app.one", items.resolve("mb:toapp"));
			assertEquals("R1", items.resolve("mb:stack-receipt-id"));
			Item3 item = (Item3) items.items.elementAt(0);
			assertEquals("svc@example.com", item.resolve("publisher"));
			// The payload is found by local name and prefix, and its text comes back unescaped, so
			// &amp; reads as &.
			XmlElement payload = item.parser.findChildInNamespace("payload", "mb:");
			assertEquals("text/plain", payload.getAttribute("ctype"));
			assertEquals("hello & bye", payload.getText());
		} finally {
			// The reader is null if its constructor threw. Stopping it, closing the pipe and
			// removing the listener keep this test's reader from dispatching events to later
			// tests.
			if (rec.reader != null) {
				rec.reader.stop();
			}
			server.close();
			EventDispatcher.getInstance().removeListener(rec);
		}
	}

	@Test
	public void outgoingStanzasAreWellFormed() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlWriter w = new XmlWriter(out, "UTF-8");

		StreamOpen open = new StreamOpen("example.com");
		open.streamVersion = "1.0";
		open.writeTo(w);
		SaslAuth auth = new SaslAuth(SaslAuth.MECHANISM_PLAIN);
		// A PLAIN payload with NUL separators; below, the auth element's text must equal a fixed
		// string rather than contain these raw characters.
		auth.payload = "\0user\0secret";
		auth.writeTo(w);
		SaslResponse response = new SaslResponse();
		response.payload = "username=\"user\",nc=00000001";
		response.writeTo(w);
		BindIq bind = new BindIq();
		bind.id = "b1";
		bind.resource = "res";
		bind.writeTo(w);
		SessionIq session = new SessionIq();
		session.id = "s2";
		session.writeTo(w);
		CapsIq caps = new CapsIq();
		caps.setFrom("user@example.com/res");
		caps.node = "mb.apps.node";
		caps.ver = "v1";
		caps.hash = "sha-1";
		caps.writeTo(w);
		new AuthFingerprintIq("user@example.com/res", "example.com", null, "AB:CD", "app.one").writeTo(w);
		NidIq nidIq = new NidIq("app.one", "sid7");
		nidIq.id = "n3";
		nidIq.writeTo(w);
		// The mb prefix is declared on the pubsub iq's extensions while mb:mod sits on the child
		// subscribe element. The getAttributeNS lookup below finds it only if the written
		// declaration is in scope there.
		PubSubIq subscribe = new PubSubIq(IqRequest.SET);
		subscribe.setTo("example.com");
		subscribe.setFrom("user@example.com/res");
		Subscribe sub = new Subscribe();
		sub.node = "/app/news";
		sub.jid = "user@example.com";
		subscribe.publishItems = sub;
		sub.getExtensions().add("mb:mod", "m1");
		subscribe.getExtensions().add("xmlns:mb", "http://ovi.com/protocols/mb");
		subscribe.getExtensions().add("mb:app", "app.one");
		subscribe.writeTo(w);
		// A Subscription3 with state 3 must be written as subscription='subscribed', the inverse
		// of how the reader maps it.
		PubSubOwnerIq modify = new PubSubOwnerIq(IqRequest.SET);
		modify.subscriptionsElement = new NodeSubscriptions();
		modify.subscriptionsElement.node = "/app/news";
		modify.subscriptionsElement.extensions = new NameValueList();
		modify.subscriptionsElement.extensions.add("xmlns:mb", "http://ovi.com/protocols/mb");
		modify.subscriptionsElement.addSubscription(new Subscription3("app.one", "m1", "user@example.com", 3));
		modify.writeTo(w);
		new MessageReceipt("example.com", "user@example.com/res", "r1", "src", "svc@example.com", "app.one",
				"7", "a", "b", "R1").writeTo(w);
		new StreamClose().writeTo(w);
		// Flushing pushes any buffered output into the byte array before it is parsed.
		w.flush();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getNamespaceURI and for the getElementsByTagNameNS
		// lookups in child.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		// The root element is the stream written by StreamOpen, carrying the version and to values
		// set on it.
		assertEquals("http://etherx.jabber.org/streams", root.getNamespaceURI());
		assertEquals("1.0", root.getAttribute("version"));
		assertEquals("example.com", root.getAttribute("to"));

		Element authEl = child(root, "urn:ietf:params:xml:ns:xmpp-sasl", "auth");
		assertEquals("PLAIN", authEl.getAttribute("mechanism"));
		assertEquals("AHVzZXIAc2VjcmV0", authEl.getTextContent());
		// The response content is only required to be non-empty.
		assertTrue(child(root, "urn:ietf:params:xml:ns:xmpp-sasl", "response").getTextContent().length() > 0);
		Element bindEl = child(root, "urn:ietf:params:xml:ns:xmpp-bind", "bind");
		assertEquals("b1", ((Element) bindEl.getParentNode()).getAttribute("id"));
		assertEquals("set", ((Element) bindEl.getParentNode()).getAttribute("type"));
		assertEquals("res", bindEl.getTextContent());
		assertEquals("s2", ((Element) child(root, "urn:ietf:params:xml:ns:xmpp-session", "session")
				.getParentNode()).getAttribute("id"));
		Element c = child(root, "http://jabber.org/protocol/caps", "c");
		// The caps c element must sit inside a parent element in the same namespace as the mb
		// prefix.
		assertEquals("http://ovi.com/protocols/mb", c.getParentNode().getNamespaceURI());
		assertEquals("mb.apps.node", c.getAttribute("node"));
		assertEquals("v1", c.getAttribute("ver"));
		Element mbAuth = child(root, "http://ovi.com/protocols/mb#auth", "auth");
		assertEquals("app.one", mbAuth.getAttribute("app"));
		assertEquals("get", ((Element) mbAuth.getParentNode()).getAttribute("type"));
		assertEquals("AB:CD", child(root, "http://ovi.com/protocols/mb#auth", "fingerprint").getTextContent());
		assertEquals("sid7", child(root, "http://ovi.com/protocols/mb#nid", "nid").getAttribute("sid"));
		Element subEl = child(root, "http://jabber.org/protocol/pubsub", "subscribe");
		assertEquals("/app/news", subEl.getAttribute("node"));
		assertEquals("m1", subEl.getAttributeNS("http://ovi.com/protocols/mb", "mod"));
		assertEquals("app.one", ((Element) subEl.getParentNode()).getAttributeNS("http://ovi.com/protocols/mb", "app"));
		Element subscription = child(root, "http://jabber.org/protocol/pubsub#owner", "subscription");
		assertEquals("subscribed", subscription.getAttribute("subscription"));
		assertEquals("user@example.com", subscription.getAttribute("jid"));
		assertEquals("m1", subscription.getAttributeNS("http://ovi.com/protocols/mb", "mod"));
		// The receipt must be wrapped in a headline-type message and carry the stack receipt id
		// and the to address given to MessageReceipt.
		Element receipt = child(root, "http://ovi.com/protocols/mb", "receipt");
		assertEquals("R1", receipt.getAttribute("stack-receipt-id"));
		assertEquals("svc@example.com", receipt.getAttribute("to"));
		assertEquals("headline", ((Element) receipt.getParentNode()).getAttribute("type"));
	}

	/**
	 * Searches the whole tree, not only direct children, and fails unless exactly one element
	 * matches, so a stanza written twice or not at all is caught here.
	 */
	private static Element child(Element root, String ns, String name) {
		NodeList list = root.getElementsByTagNameNS(ns, name);
		assertEquals(name + " in " + ns, 1, list.getLength());
		return (Element) list.item(0);
	}
}

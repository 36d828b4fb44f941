/*
 * Stand-in for the notification server: a small XMPP server on loopback. It speaks the client's
 * conversation (stream, features, SASL PLAIN and DIGEST-MD5, one-way zlib, bind, session, the
 * mb#auth / mb#nid / caps / pubsub / disco iqs), keeps its own state (the NIDs it issues per app,
 * nodes, subscriptions, affiliations, known fingerprints), takes pushes from a command and sends
 * them as headline messages carrying a pubsub event, sends a publish to a NID it issued the same way
 * to the device that owns the NID, and logs the receipts it gets.
 * Credentials: a device account ("dev-...") signs in with secretFor(its identity), the secret the
 * device-activation stand-in issues; a Nokia account with the digest of the phone's account
 * stand-in (AccountStandin, so only when it runs in the same JVM).
 *
 * Started by standin.Start, whose console takes its commands (command()):
 *   push <app-id or /node> <title>|<payload>
 *   drop          (closes every client connection)
 *   revoke <user> (refuses that user from now on)
 * Or from another shell: java standin.XmppServer push <app-id or /node> <title> <payload...>
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Runs a loopback XMPP service whose accept thread gives each connection a Session thread; the
 * Session feeds StreamParser's results (a stream header, the stream end or one whole top-level
 * stanza) to handle, which walks through SASL, then compression, bind and the mb, pubsub and disco
 * iqs. All sessions share the server's users, nodes, revoked list and counter, mostly guarded by
 * the server's own lock, while each Session serialises its writes through send. A push, whether
 * from command or from a pubsub publish run on a new thread, fans out over a clone of the session
 * list and calls sendEvent on each matching session. Sign-in has to come first, because iq and
 * compress stanzas are ignored until a user is set, and pushes reach a session only after its bind
 * has set jid.
 */
public final class XmppServer implements Runnable {
	public static final int PORT = 5222;
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String MB = "http://ovi.com/protocols/mb";
	static final String PUBSUB = "http://jabber.org/protocol/pubsub";

	private final ServerSocket socket;
	final String domain;
	private String[] mechanisms = { "PLAIN", "DIGEST-MD5" };
	/** Users refused from now on. */
	private final Vector revoked = new Vector();
	/** Bare JID -> User. */
	private final Hashtable users = new Hashtable();
	/** Node path -> Node. */
	private final Hashtable nodes = new Hashtable();
	private final Vector sessions = new Vector();
	private final SecureRandom random = new SecureRandom();
	private int counter = 0;

	/** What the server knows of one account. */
	static final class User {
		final Hashtable nids = new Hashtable();
		final Vector apps = new Vector();
		final Vector fingerprints = new Vector();
		final Hashtable nonces = new Hashtable();
	}

	static final class Node {
		final String path;
		El config;
		final Hashtable affiliations = new Hashtable();
		/** Subscriptions as El "subscription" elements (node, jid, subid, subscription, mb:app, mb:mod). */
		final Vector subscriptions = new Vector();

		Node(String path) {
			this.path = path;
		}
	}

	public XmppServer(int port, String domain) throws IOException {
		this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.domain = domain;
	}

	/**
	 * Starts a server for the domain of the bundled default configuration in a daemon thread.
	 */
	public static XmppServer start(int port) throws IOException {
		XmppServer server = new XmppServer(port, "push.example");
		Thread t = new Thread(server, "XmppServer");
		t.setDaemon(true);
		t.start();
		return server;
	}

	/** From another shell: push <app-id or /node> <title> <payload...>, sent to the start's control port. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && "push".equals(args[0])) {
			StringBuffer line = new StringBuffer("push ").append(args[1]).append(' ').append(args[2]).append('|');
			for (int i = 3; i < args.length; i++) {
				line.append(i > 3 ? " " : "").append(args[i]);
			}
			Socket control = new Socket(InetAddress.getLoopbackAddress(), Start.CONTROL_PORT);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(control.getOutputStream(), "UTF-8"), true);
			out.println(line);
			System.out.println(new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8")).readLine());
			control.close();
		}
	}

	/**
	 * Runs one command line and returns what it did.
	 */
	public String command(String line) {
		if (line.startsWith("push ")) {
			String rest = line.substring(5).trim();
			int sp = rest.indexOf(' ');
			if (sp == -1) {
				return "usage: push <app-id or /node> <title>|<payload>";
			}
			String target = rest.substring(0, sp);
			String text = rest.substring(sp + 1);
			int bar = text.indexOf('|');
			String title = bar == -1 ? text : text.substring(0, bar);
			String payload = bar == -1 ? "" : text.substring(bar + 1);
			return "sent to " + push(target, title, payload) + " client(s)";
		} else if (line.equals("drop")) {
			return "dropped " + dropConnections() + " connection(s)";
		} else if (line.startsWith("revoke ")) {
			revoke(line.substring(7).trim(), true);
			return "revoked";
		}
		return "commands: push <app-id or /node> <title>|<payload>; drop; revoke <user>";
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				Session session = new Session(socket.accept());
				sessions.addElement(session);
				Thread t = new Thread(session, "XmppSession");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					log("accept: " + e);
				}
			}
		}
	}

	/** Which SASL mechanisms the features offer, e.g. { "PLAIN" }. */
	public synchronized void setMechanisms(String[] mechanisms) {
		this.mechanisms = mechanisms;
	}

	/** Refuses the user's sign-ins from now on, or accepts them again. */
	public synchronized void revoke(String user, boolean refuse) {
		revoked.removeElement(user);
		if (refuse) {
			revoked.addElement(user);
		}
	}

	/** Closes every client connection, as a server restart would. */
	public int dropConnections() {
		Vector all = (Vector) sessions.clone();
		for (int i = 0; i < all.size(); i++) {
			((Session) all.elementAt(i)).close();
		}
		return all.size();
	}

	/** Number of signed-in, bound connections. */
	public int countOnline() {
		int n = 0;
		for (int i = 0; i < sessions.size(); i++) {
			if (((Session) sessions.elementAt(i)).jid != null) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The secret the device-account service issues for an identity: lowercase hex SHA-1 of the
	 * UTF-8 of "dab-secret:" + identity. The device signs in with it as its password.
	 */
	public static String secretFor(String identity) {
		return hex(digest("SHA-1", ("dab-secret:" + identity).getBytes(utf8())));
	}

	synchronized String passwordFor(String user) {
		if (user == null || revoked.contains(user) || !user.startsWith("dev-")) {
			return null;
		}
		return secretFor(user);
	}

	synchronized User user(String bareJid) {
		User u = (User) users.get(bareJid);
		if (u == null) {
			users.put(bareJid, u = new User());
		}
		return u;
	}

	synchronized String nid(User u, String app) {
		String nid = (String) u.nids.get(app);
		if (nid == null) {
			byte[] b = new byte[8];
			random.nextBytes(b);
			u.nids.put(app, nid = hex(b));
		}
		if (!u.apps.contains(app)) {
			u.apps.addElement(app);
		}
		return nid;
	}

	/**
	 * Sends a push to every signed-in client that knows the app (from its NID, auth or terminate
	 * requests), or to all of them when none does yet: the phone keeps it for the registered app.
	 * The node is "/" + the app's NID there. A target "/..." is a node: the push goes to its
	 * subscribers. Returns how many messages went out.
	 */
	public int push(String target, String title, String payload) {
		int sent = 0;
		Vector all = (Vector) sessions.clone();
		synchronized (this) {
			boolean known = false;
			for (int i = 0; i < all.size(); i++) {
				Session s = (Session) all.elementAt(i);
				known |= s.jid != null && user(s.bare()).apps.contains(target);
			}
			for (int i = 0; i < all.size(); i++) {
				Session s = (Session) all.elementAt(i);
				if (s.jid == null) {
					continue;
				}
				if (target.startsWith("/")) {
					Node node = (Node) nodes.get(target);
					for (int j = 0; node != null && j < node.subscriptions.size(); j++) {
						El sub = (El) node.subscriptions.elementAt(j);
						if (s.bare().equals(sub.attr("jid")) && "subscribed".equals(sub.attr("subscription"))) {
							sent += s.sendEvent(target, sub.attr("mb:app"), true, title, payload) ? 1 : 0;
						}
					}
				} else if (!known || user(s.bare()).apps.contains(target)) {
					sent += s.sendEvent("/" + nid(user(s.bare()), target), target, true, title, payload) ? 1 : 0;
				}
			}
		}
		log("push to " + target + ": " + sent + " message(s)");
		return sent;
	}

	/** The account (bare JID) that the server issued a NID to, or null. */
	synchronized String owner(String nid) {
		for (Enumeration e = users.keys(); e.hasMoreElements();) {
			String bare = (String) e.nextElement();
			if (((User) users.get(bare)).nids.contains(nid)) {
				return bare;
			}
		}
		return null;
	}

	/** Sends a point-to-point message to the node of a NID to each connection of its account. */
	void deliver(String bare, String node, String app, boolean wakeup, String title, String payload) {
		int sent = 0;
		Vector all = (Vector) sessions.clone();
		for (int i = 0; i < all.size(); i++) {
			Session s = (Session) all.elementAt(i);
			if (s.jid != null && s.bare().equals(bare)) {
				sent += s.sendEvent(node, app, wakeup, title, payload) ? 1 : 0;
			}
		}
		log("point-to-point to " + node + ": " + sent + " message(s)");
	}

	static void log(String text) {
		System.out.println("[xmpp] " + text);
	}

	static Charset utf8() {
		return StandardCharsets.UTF_8;
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Writes name="value" when the value is set. */
	static String a(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + esc(value) + "\"";
	}

	/** Returns the value of a name=value or name="value" entry of a SASL message. */
	static String param(String text, String name) {
		int i = 0;
		while (i < text.length()) {
			int eq = text.indexOf('=', i);
			if (eq == -1) {
				break;
			}
			String key = text.substring(i, eq).trim();
			String value;
			int end;
			if (eq + 1 < text.length() && text.charAt(eq + 1) == '"') {
				int q = text.indexOf('"', eq + 2);
				value = text.substring(eq + 2, q);
				end = text.indexOf(',', q);
			} else {
				end = text.indexOf(',', eq);
				value = text.substring(eq + 1, end == -1 ? text.length() : end);
			}
			if (key.equals(name)) {
				return value;
			}
			i = end == -1 ? text.length() : end + 1;
		}
		return null;
	}

	/** A parsed element with attributes, children and text. */
	static final class El {
		final String name;
		final Hashtable attrs = new Hashtable();
		final Vector children = new Vector();
		final StringBuffer text = new StringBuffer();

		El(String name) {
			this.name = name;
		}

		String attr(String n) {
			return (String) attrs.get(n);
		}

		El child(String n) {
			for (int i = 0; i < children.size(); i++) {
				El c = (El) children.elementAt(i);
				if (c.name.equals(n) || c.name.endsWith(":" + n)) {
					return c;
				}
			}
			return null;
		}

		El first() {
			return children.isEmpty() ? null : (El) children.elementAt(0);
		}

		String childText(String n) {
			El c = child(n);
			return c == null ? null : c.text.toString().trim();
		}

		String xml() {
			StringBuffer sb = new StringBuffer("<").append(name);
			for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				sb.append(a(k, attr(k)));
			}
			sb.append('>').append(esc(text.toString()));
			for (int i = 0; i < children.size(); i++) {
				sb.append(((El) children.elementAt(i)).xml());
			}
			return sb.append("</").append(name).append('>').toString();
		}
	}

	/**
	 * Reads the client's stream: the stream header ("open"), its end ("close"), or one whole
	 * stanza at a time. A restarted stream simply sends a new header.
	 */
	static final class StreamParser {
		private final Reader in;
		private final Stack stack = new Stack();

		StreamParser(Reader in) {
			this.in = in;
		}

		Object next() throws IOException {
			int c;
			while ((c = in.read()) != -1) {
				if (c != '<') {
					if (!stack.isEmpty()) {
						((El) stack.peek()).text.append(c == '&' ? entity() : (char) c);
					}
					continue;
				}
				c = in.read();
				if (c == '?' || c == '!') {
					while ((c = in.read()) != -1 && c != '>') {
					}
					continue;
				}
				if (c == '/') {
					StringBuffer name = new StringBuffer();
					while ((c = in.read()) != -1 && c != '>') {
						name.append((char) c);
					}
					if (stack.isEmpty()) {
						return "close";
					}
					El done = (El) stack.pop();
					if (stack.isEmpty()) {
						return done;
					}
					((El) stack.peek()).children.addElement(done);
					continue;
				}
				StringBuffer name = new StringBuffer();
				while (c != -1 && c != '>' && c != '/' && !Character.isWhitespace((char) c)) {
					name.append((char) c);
					c = in.read();
				}
				El el = new El(name.toString());
				boolean empty = false;
				while (c != -1 && c != '>') {
					if (c == '/') {
						empty = true;
					} else if (!Character.isWhitespace((char) c)) {
						StringBuffer key = new StringBuffer();
						while (c != '=' && c != -1) {
							key.append((char) c);
							c = in.read();
						}
						int quote = in.read();
						StringBuffer value = new StringBuffer();
						while ((c = in.read()) != quote && c != -1) {
							value.append(c == '&' ? entity() : (char) c);
						}
						el.attrs.put(key.toString().trim(), value.toString());
					}
					c = in.read();
				}
				if (stack.isEmpty() && el.name.endsWith("stream") && !empty) {
					return "open";
				}
				if (empty) {
					if (stack.isEmpty()) {
						return el;
					}
					((El) stack.peek()).children.addElement(el);
				} else {
					stack.push(el);
				}
			}
			return null;
		}

		private char entity() throws IOException {
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1 && c != ';') {
				sb.append((char) c);
			}
			String e = sb.toString();
			if (e.startsWith("#x")) {
				return (char) Integer.parseInt(e.substring(2), 16);
			} else if (e.startsWith("#")) {
				return (char) Integer.parseInt(e.substring(1));
			}
			return e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("quot") ? '"' : e.equals("apos") ? '\'' : '&';
		}
	}

	/** One client connection. */
	final class Session implements Runnable {
		private final Socket socket;
		private Writer out;
		private String user = null;
		volatile String jid = null;
		private boolean compressed = false;
		private String nonce = null;
		/** A user whose DIGEST-MD5 response was right, until the client's last response. */
		private String digestUser = null;

		Session(Socket socket) {
			this.socket = socket;
		}

		String bare() {
			return user + "@" + domain;
		}

		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				StreamParser parser = new StreamParser(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				Object o;
				while ((o = parser.next()) != null) {
					if ("open".equals(o)) {
						open();
					} else if ("close".equals(o)) {
						send("</stream:stream>");
						break;
					} else {
						handle((El) o);
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		void close() {
			sessions.removeElement(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
			if (jid != null) {
				log("offline: " + jid);
				jid = null;
			}
		}

		synchronized void send(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		private void open() throws IOException {
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><stream:stream xmlns=\"jabber:client\""
					+ " xmlns:stream=\"http://etherx.jabber.org/streams\"" + a("id", Integer.toString(++counter))
					+ a("from", domain) + " version=\"1.0\"><stream:features>");
			if (user == null) {
				sb.append("<mechanisms xmlns=\"" + SASL + "\">");
				String[] m = mechanisms;
				for (int i = 0; i < m.length; i++) {
					sb.append("<mechanism>").append(m[i]).append("</mechanism>");
				}
				sb.append("</mechanisms>");
			} else {
				if (!compressed) {
					sb.append("<compression xmlns=\"http://jabber.org/features/compress\"><method>zlib</method></compression>");
				}
				sb.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
			}
			send(sb.append("</stream:features>").toString());
		}

		private void handle(El e) throws IOException {
			if (e.name.equals("auth")) {
				String text = new String(Base64.getDecoder().decode(e.text.toString().trim()), utf8());
				if ("PLAIN".equals(e.attr("mechanism"))) {
					int z = text.indexOf('\0', text.indexOf('\0') + 1);
					String name = text.substring(text.indexOf('\0') + 1, z);
					String password = passwordFor(name);
					signIn(password != null && password.equals(text.substring(z + 1)) ? name : null, name);
				} else if ("DIGEST-MD5".equals(e.attr("mechanism"))) {
					byte[] b = new byte[12];
					random.nextBytes(b);
					nonce = hex(b);
					challenge("realm=\"" + domain + "\",nonce=\"" + nonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess");
				} else {
					signIn(null, null);
				}
			} else if (e.name.equals("response")) {
				String text = new String(Base64.getDecoder().decode(e.text.toString().trim()), utf8());
				if (digestUser != null) {
					// the client took the server's rspauth
					signIn(digestUser, digestUser);
				} else if (nonce != null && nonce.equals(param(text, "nonce"))) {
					String name = param(text, "username");
					byte[] base = baseFor(name);
					String uri = param(text, "digest-uri");
					String a1 = ":" + nonce + ":" + param(text, "cnonce");
					String mid = ":" + nonce + ":" + param(text, "nc") + ":" + param(text, "cnonce") + ":" + param(text, "qop") + ":";
					if (base != null && response(base, a1, mid, "AUTHENTICATE:" + uri).equals(param(text, "response"))) {
						digestUser = name;
						challenge("rspauth=" + response(base, a1, mid, ":" + uri));
					} else {
						signIn(null, name);
					}
					nonce = null;
				} else {
					signIn(null, null);
				}
			} else if (e.name.equals("compress") && user != null && "zlib".equals(e.childText("method"))) {
				send("<compressed xmlns=\"http://jabber.org/protocol/compress\"/>");
				synchronized (this) {
					out = new OutputStreamWriter(new DeflaterOutputStream(socket.getOutputStream(), new Deflater(), true), "UTF-8");
				}
				compressed = true;
				log("compressing to " + user);
			} else if (e.name.equals("iq") && user != null) {
				iq(e);
			} else if (e.name.equals("message")) {
				El r = e.child("receipt");
				if (r != null) {
					String line = "receipt from " + e.attr("from") + ":" + a("stack-receipt-id", r.attr("stack-receipt-id"))
							+ a("receipt-id", r.attr("receipt-id")) + a("fromapp", r.attr("fromapp")) + a("toapp", r.attr("toapp"))
							+ a("to", r.attr("to"));
					log(line);
				}
			}
		}

		private void challenge(String text) throws IOException {
			send("<challenge xmlns=\"" + SASL + "\">" + Base64.getEncoder().encodeToString(text.getBytes(utf8())) + "</challenge>");
		}

		/**
		 * The DIGEST-MD5 hash of user, realm and password: a device account's password is its
		 * secret; a Nokia account's hash is made by the phone's account service.
		 */
		private byte[] baseFor(String name) {
			String password = passwordFor(name);
			if (password != null) {
				return digest("MD5", (name + ":" + domain + ":" + password).getBytes(utf8()));
			}
			synchronized (XmppServer.this) {
				return revoked.contains(name) ? null : AccountStandin.digestFor(name, domain);
			}
		}

		private String response(byte[] base, String a1, String mid, String a2) {
			byte[] tail = a1.getBytes(utf8());
			byte[] all = new byte[base.length + tail.length];
			System.arraycopy(base, 0, all, 0, base.length);
			System.arraycopy(tail, 0, all, base.length, tail.length);
			String ha1 = hex(digest("MD5", all));
			String ha2 = hex(digest("MD5", a2.getBytes(utf8())));
			return hex(digest("MD5", (ha1 + mid + ha2).getBytes(utf8())));
		}

		/** Ends SASL: success with a session cookie, or failure and the end of the stream. */
		private void signIn(String name, String tried) throws IOException {
			digestUser = null;
			if (name != null) {
				user = name;
				byte[] b = new byte[8];
				random.nextBytes(b);
				send("<success xmlns=\"" + SASL + "\" xmlns:nx=\"http://nokia.com/protocol/xmpp\" nx:xc=\"" + hex(b) + "\"/>");
				log("signed in: " + name);
			} else {
				send("<failure xmlns=\"" + SASL + "\"><not-authorized/></failure></stream:stream>");
				log("refused: " + tried);
				close();
			}
		}

		private void iq(El iq) throws IOException {
			String type = iq.attr("type");
			String id = iq.attr("id");
			El q = iq.first();
			if (q == null || "result".equals(type) || "error".equals(type)) {
				return;
			}
			String ns = q.attr("xmlns");
			log(type + " " + q.name + (ns == null ? "" : " " + ns) + " from " + (jid == null ? user : jid));
			String head = "<iq type=\"result\"" + a("id", id) + a("from", iq.attr("to")) + a("to", jid) + ">";
			User u = user(bare());
			if (q.name.equals("bind")) {
				String resource = q.childText("resource");
				jid = bare() + "/" + (resource == null || resource.length() == 0 ? "r" + (++counter) : resource);
				log("online: " + jid);
				send(head + "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + esc(jid) + "</jid></bind></iq>");
			} else if (q.name.equals("session") || q.name.equals("apps") && MB.equals(ns)) {
				send(head + "</iq>");
			} else if (q.name.equals("auth") && (MB + "#auth").equals(ns)) {
				auth(u, q, head, iq);
			} else if (q.name.equals("nid") && (MB + "#nid").equals(ns)) {
				String app = q.attr("app");
				send(head + "<nid xmlns=\"" + MB + "#nid\"" + a("app", app) + "><value>" + nid(u, app) + "</value></nid></iq>");
			} else if (q.name.equals("pubsub")) {
				String reply = pubsub(q, ns, "set".equals(type));
				send(reply == null ? error(iq, "item-not-found") : head + reply + "</iq>");
			} else if (q.name.equals("query") && ns != null && ns.endsWith("disco#items")) {
				send(head + "<query" + a("xmlns", ns) + a("node", q.attr("node")) + ">" + children(q.attr("node")) + "</query></iq>");
			} else if (q.name.equals("query") && ns != null && ns.endsWith("disco#info")) {
				Node node = (Node) nodes.get(String.valueOf(q.attr("node")));
				send(node == null ? error(iq, "item-not-found") : head + "<query" + a("xmlns", ns) + a("node", node.path)
						+ "><identity category=\"pubsub\" type=\"" + (children(node.path).length() > 0 ? "collection" : "leaf")
						+ "\"/><feature var=\"" + PUBSUB + "\"/></query></iq>");
			} else {
				send(error(iq, "service-unavailable"));
			}
		}

		private String error(El iq, String condition) {
			return "<iq type=\"error\"" + a("id", iq.attr("id")) + a("from", iq.attr("to")) + a("to", jid)
					+ "><error type=\"cancel\"><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>";
		}

		/** mb#auth: a known fingerprint succeeds, an unknown one is challenged first; terminate ends an app. */
		private void auth(User u, El q, String head, El iq) throws IOException {
			String app = q.attr("app");
			String fingerprint = q.childText("fingerprint");
			String open = "<auth xmlns=\"" + MB + "#auth\"" + a("app", app) + ">";
			synchronized (XmppServer.this) {
				if (q.child("terminate") != null) {
					u.apps.removeElement(app);
					send(head + "</iq>");
					return;
				}
				String value = q.childText("value");
				if (value != null && value.length() > 0 && fingerprint != null
						&& q.childText("nonce") != null && q.childText("nonce").equals(u.nonces.remove(fingerprint))) {
					u.fingerprints.addElement(fingerprint);
				}
				if (fingerprint != null && u.fingerprints.contains(fingerprint)) {
					if (app != null && !u.apps.contains(app)) {
						u.apps.addElement(app);
					}
					send(head + open + "<success valid=\"86400\"/></auth></iq>");
				} else if (fingerprint != null && value == null) {
					byte[] b = new byte[12];
					random.nextBytes(b);
					u.nonces.put(fingerprint, hex(b));
					send(head + open + "<nonce>" + u.nonces.get(fingerprint) + "</nonce></auth></iq>");
				} else {
					send(error(iq, "not-authorized"));
				}
			}
		}

		/** The child nodes of a node, as disco items. */
		private String children(String path) {
			StringBuffer sb = new StringBuffer();
			String prefix = path == null || path.equals("/") ? "/" : path + "/";
			synchronized (XmppServer.this) {
				for (Enumeration e = nodes.keys(); e.hasMoreElements();) {
					String p = (String) e.nextElement();
					if (p.startsWith(prefix) && p.indexOf('/', prefix.length()) == -1) {
						sb.append("<item" + a("jid", domain) + a("node", p) + a("name", p.substring(prefix.length())) + "/>");
					}
				}
			}
			return sb.toString();
		}

		/** Answers a pubsub or pubsub#owner request from the node state; null means no such node. */
		private String pubsub(El q, String ns, boolean set) throws IOException {
			String app = q.attr("mb:app");
			StringBuffer reply = new StringBuffer();
			synchronized (XmppServer.this) {
				for (int i = 0; i < q.children.size(); i++) {
					El c = (El) q.children.elementAt(i);
					String path = c.attr("node");
					Node node = path == null ? null : (Node) nodes.get(path);
					if (c.name.equals("create")) {
						if (node == null) {
							nodes.put(path, node = new Node(path));
							node.affiliations.put(bare(), "owner");
						}
					} else if (c.name.equals("configure")) {
						if (path == null && i > 0) {
							node = (Node) nodes.get(((El) q.children.elementAt(i - 1)).attr("node"));
						}
						if (node == null) {
							return null;
						}
						if (set && c.first() != null) {
							node.config = c.first();
						} else if (!set) {
							reply.append("<configure" + a("node", node.path) + ">" + (node.config == null ? "" : node.config.xml()) + "</configure>");
						}
					} else if (c.name.equals("delete")) {
						if (nodes.remove(path) == null) {
							return null;
						}
					} else if (c.name.equals("subscribe")) {
						if (node == null) {
							nodes.put(path, node = new Node(path));
						}
						El sub = subscription(node, c.attr("jid"));
						sub.attrs.put("subscription", "subscribed");
						if (app != null) {
							sub.attrs.put("mb:app", app);
						}
						if (c.attr("mb:mod") != null) {
							sub.attrs.put("mb:mod", c.attr("mb:mod"));
						}
						reply.append("<subscription" + a("node", path) + a("jid", sub.attr("jid")) + a("subid", sub.attr("subid"))
								+ " subscription=\"subscribed\"/>");
					} else if (c.name.equals("unsubscribe")) {
						if (node == null) {
							return null;
						}
						node.subscriptions.removeElement(subscription(node, c.attr("jid")));
					} else if (c.name.equals("subscriptions")) {
						if (set && node != null) {
							for (int j = 0; j < c.children.size(); j++) {
								El s = (El) c.children.elementAt(j);
								subscription(node, s.attr("jid")).attrs.put("subscription", String.valueOf(s.attr("subscription")));
							}
						} else if (!set) {
							String only = c.attr("mb:app") != null ? c.attr("mb:app") : ns.endsWith("#owner") ? null : app;
							reply.append("<subscriptions" + a("node", path) + a("mb:app", only) + ">");
							for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
								Node n = (Node) e.nextElement();
								for (int j = 0; j < n.subscriptions.size(); j++) {
									El s = (El) n.subscriptions.elementAt(j);
									if ((path == null ? bare().equals(s.attr("jid")) : n == node)
											&& (only == null || only.equals(s.attr("mb:app")))) {
										reply.append("<subscription" + a("node", n.path) + a("jid", s.attr("jid")) + a("subid", s.attr("subid"))
												+ a("subscription", s.attr("subscription")) + a("mb:app", s.attr("mb:app")) + a("mb:mod", s.attr("mb:mod")) + "/>");
									}
								}
							}
							reply.append("</subscriptions>");
						}
					} else if (c.name.equals("affiliations")) {
						if (node == null) {
							return null;
						}
						if (set) {
							for (int j = 0; j < c.children.size(); j++) {
								El s = (El) c.children.elementAt(j);
								node.affiliations.put(String.valueOf(s.attr("jid")), String.valueOf(s.attr("affiliation")));
							}
						} else {
							reply.append("<affiliations" + a("node", path) + ">");
							for (Enumeration e = node.affiliations.keys(); e.hasMoreElements();) {
								String j = (String) e.nextElement();
								reply.append("<affiliation" + a("jid", j) + a("affiliation", (String) node.affiliations.get(j)) + "/>");
							}
							reply.append("</affiliations>");
						}
					} else if (c.name.equals("publish")) {
						// a single-segment node that is not a node is a NID: a point-to-point message
						final String owner = node == null && path != null ? owner(path.substring(1)) : null;
						if (node == null && owner == null) {
							return null;
						}
						El item = c.child("item");
						String title = item == null ? null : item.childText("title");
						String payload = item == null ? null : item.childText("payload");
						final String p = path;
						final String t = title == null ? "" : title;
						final String d = payload == null ? "" : payload;
						final String toApp = c.attr("mb:toapp");
						final boolean wakeup = "true".equals(c.attr("mb:wakeup"));
						new Thread() {
							public void run() {
								if (owner == null) {
									push(p, t, d);
								} else {
									deliver(owner, p, toApp, wakeup, t, d);
								}
							}
						}.start();
					}
				}
			}
			return reply.length() == 0 ? "" : "<pubsub" + a("xmlns", ns) + " xmlns:mb=\"" + MB + "\">" + reply + "</pubsub>";
		}

		/** The node's subscription for a JID, made when absent. */
		private El subscription(Node node, String jid) {
			for (int i = 0; i < node.subscriptions.size(); i++) {
				El s = (El) node.subscriptions.elementAt(i);
				if (s.attr("jid").equals(jid)) {
					return s;
				}
			}
			El s = new El("subscription");
			s.attrs.put("jid", String.valueOf(jid));
			s.attrs.put("subid", "s" + (++counter));
			s.attrs.put("subscription", "none");
			node.subscriptions.addElement(s);
			return s;
		}

		/** Sends one push as a headline message with a pubsub event. */
		boolean sendEvent(String node, String app, boolean wakeup, String title, String payload) {
			String n = Integer.toString(++counter);
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			String from = "notifications@" + domain;
			try {
				send("<message type=\"headline\"" + a("from", from) + a("to", bare()) + a("id", "push" + n)
						+ "><event xmlns=\"" + PUBSUB + "#event\" xmlns:mb=\"" + MB + "\"><items" + a("node", node)
						+ a("mb:toapp", app) + " mb:fromapp=\"standin\" mb:wakeup=\"" + wakeup + "\"" + a("mb:stack-receipt-id", "r" + n)
						+ "><item" + a("id", "i" + n) + a("publisher", from) + a("timestamp", iso.format(new Date()))
						+ "><mb:title>" + esc(title) + "</mb:title><mb:payload ctype=\"text/plain\" enc=\"string\">"
						+ esc(payload) + "</mb:payload></item></items></event></message>");
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The XMPP engine. It connects to the notification server of the chosen server configuration,
 * signs in with SASL (DIGEST-MD5 or PLAIN), binds the resource and starts the session; then it
 * sends stanzas, matches their replies by id and keeps the link alive with whitespace pings.
 */
public final class RequestSender implements ResultListener {

	/**
	 * How long one step of the sign-in waits for the server, in milliseconds.
	 */
	private static final long TIMEOUT = 30000L;

	/**
	 * 1 is signed in, 0 is connecting, 2 is signing in and -1 is idle.
	 */
	private int state = -1;
	private ControllerListener listener = null;
	private TimeoutListener timeoutListener = null;
	private ConnectionConfig config = null;
	private StreamConnection socket = null;
	private InputStream input = null;
	private XmlWriter writer = null;
	private StreamReader reader = null;
	private PingTask probe = null;
	/**
	 * Pattern handlers, added to the stanza handler of every new parse.
	 */
	private final Vector handlers = new Vector();
	/**
	 * Handshake events not yet taken by the sign-in; also the lock the sign-in waits on.
	 */
	private final Vector events = new Vector();
	/**
	 * Why the link ended during the sign-in, or null.
	 */
	private volatile Throwable failure = null;

	public RequestSender() {
	}

	public final void setListener(final ControllerListener listener) {
		this.listener = listener;
	}

	public final void removeListener(final ControllerListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public final void addTimeoutListener(final TimeoutListener listener) {
		this.timeoutListener = listener;
	}

	/**
	 * Returns the configuration of the last sign-in, or null before the first one.
	 */
	public final synchronized ConnectionConfig getConnectionConfig() {
		return this.config;
	}

	public final synchronized int getState() {
		return this.state;
	}

	/**
	 * Returns the keep-alive task of the link, made on first use.
	 */
	public final synchronized ProbeScheduler getProbe() {
		if (this.probe == null) {
			this.probe = new PingTask(this, ProbeClient.getInstance(this.timeoutListener));
		}
		return this.probe;
	}

	/**
	 * Signs in to the server chosen for the account. Returns when the session is up; any failure
	 * closes the link. The message of the exception tells the cause: "No account", "Login failed.
	 * ..." when the server refused the credentials, anything else for the connection.
	 */
	public final void login(final Account account) throws ProtocolException {
		final ServerConfig server;
		if (account == null || (server = ServerConfigManager.getInstance().chooseConfig(account)) == null
				|| !SessionManager.getInstance().checkCredentials(server)) {
			throw new ProtocolException("No account");
		}
		try {
			if (account.getAccountType() == 2) {
				ProductInfo.getInstance().activate(server);
			}
			final ConnectionConfig config = new ConnectionConfig(null, null, null, server);
			final String username = config.getUsername();
			synchronized (this) {
				this.config = config;
				this.state = 0;
			}
			synchronized (this.events) {
				this.failure = null;
				this.events.removeAllElements();
			}
			final StreamConnection socket = (StreamConnection) Connector.open(config.getUrl());
			synchronized (this) {
				this.socket = socket;
				this.input = socket.openInputStream();
				this.writer = new PassThroughWriter(socket.openOutputStream(), "UTF-8");
			}
			if (socket instanceof SocketConnection) {
				NetworkAddress.localAddress = ((SocketConnection) socket).getLocalAddress();
			}
			StreamDispatcher.init(this);
			EventDispatcher.getInstance().addListener(this);
			StreamFeatures features = this.openStream(server.getDomain());
			synchronized (this) {
				this.state = 2;
			}
			final String cookie = this.authenticate(features, config, username, account.getAccountType(), server.getDomain());
			features = this.openStream(server.getDomain());
			if (server.isUseZlib() && this.compress(features)) {
				features = this.openStream(server.getDomain());
			}
			this.bind(features, config);
			if (features.required && this.request(new SessionIq()).getEventId() == 3) {
				throw new ProtocolException("Session failed");
			}
			if (cookie != null) {
				ConfigStore.getInstance().putRecord(new ServerCookie(account.getAccountId(), server.getXmppHost(), cookie));
			}
			final PingTask probe = new PingTask(this, ProbeClient.getInstance(this.timeoutListener));
			synchronized (this) {
				if (this.failure != null) {
					throw new ProtocolException("Connection lost");
				}
				this.state = 1;
				this.probe = probe;
				this.addHandlers();
			}
			probe.start(10000L);
		} catch (ProtocolException ex) {
			this.close(false);
			throw ex;
		} catch (Exception ex) {
			this.close(false);
			throw new ProtocolException("Connection failed: " + ex.getMessage(), ex);
		}
		this.notifyListener(1, null);
	}

	/**
	 * Starts a new parse on the input, sends the stream header and waits for the features.
	 */
	private StreamFeatures openStream(final String domain) throws ProtocolException {
		final StreamReader old;
		synchronized (this) {
			old = this.reader;
		}
		// A restart waits until the last parse stopped at its stop tag.
		if (old != null) {
			old.setTimeout(TIMEOUT);
		}
		synchronized (this) {
			if (this.input == null) {
				throw new ProtocolException("Connection lost");
			}
			this.reader = new StreamReader(this.input, this, false);
		}
		final StreamOpen open = new StreamOpen(domain);
		open.streamVersion = "1.0";
		this.send(open);
		return (StreamFeatures) this.await(new int[] { 16 });
	}

	/**
	 * Runs SASL and returns the cookie of the success, if any. DIGEST-MD5 is preferred; PLAIN needs
	 * a password, which only a device account has.
	 */
	private String authenticate(final StreamFeatures features, final ConnectionConfig config,
			final String username, final int accountType, final String domain) throws ProtocolException {
		Vector mechanisms = features.mechanisms;
		String namespace = null;
		if (mechanisms == null) {
			mechanisms = features.optional;
			namespace = XmppNamespaces.saslNamespace;
		}
		final String password = accountType == 2 ? config.getResource() : null;
		final SaslAuth auth;
		if (mechanisms != null && mechanisms.contains("DIGEST-MD5")) {
			auth = new SaslAuth(SaslAuth.MECHANISM_DIGEST_MD5);
		} else if (mechanisms != null && mechanisms.contains("PLAIN") && password != null) {
			auth = new SaslAuth(SaslAuth.MECHANISM_PLAIN);
			auth.payload = "\0" + username + "\0" + password;
		} else {
			throw new ProtocolException("Login failed. No supported mechanism");
		}
		auth.namespace = namespace;
		// The parse ends after the success, since the stream restarts then.
		this.reader.feed("success");
		this.send(auth);
		final int[] replies = { 17, 18, 19, 20 };
		Event reply = this.await(replies);
		if (reply instanceof SaslChallengeEvent && auth.payload == null) {
			final SaslResponse response = new SaslResponse();
			response.namespace = namespace;
			response.payload = digestResponse(decode(((SaslChallengeEvent) reply).text), username, password, domain);
			this.send(response);
			reply = this.await(replies);
		}
		if (reply instanceof SaslChallengeEvent) {
			// The server proves itself (rspauth); an empty response finishes.
			final SaslResponse response = new SaslResponse();
			response.namespace = namespace;
			this.send(response);
			reply = this.await(replies);
		}
		if (reply instanceof SaslSuccessEvent) {
			return ((SaslSuccessEvent) reply).text;
		}
		throw new ProtocolException("Login failed. Not authorized");
	}

	/**
	 * Answers a DIGEST-MD5 challenge as RFC 2831 sets out. A device account hashes its own
	 * password; a Nokia account has the phone's account service make the hash.
	 */
	private static String digestResponse(final String challenge, final String username,
			final String password, final String domain) throws ProtocolException {
		final String realm = param(challenge, "realm", domain);
		final String nonce = param(challenge, "nonce", "");
		final String charset = "utf-8".equalsIgnoreCase(param(challenge, "charset", null)) ? "UTF-8" : "ISO-8859-1";
		final byte[] base = password != null
				? DigestUtil.computeDigest(username, password, realm, charset)
				: SessionManager.getInstance().readBytes(realm, null);
		if (base == null) {
			throw new ProtocolException("Login failed. No digest");
		}
		final String cnonce = MiscUtils.randomString(16, 0);
		final String uri = "xmpp/" + domain;
		final byte[] tail = DigestUtil.encodeUtf8(":" + nonce + ":" + cnonce);
		final byte[] a1 = new byte[base.length + tail.length];
		System.arraycopy(base, 0, a1, 0, base.length);
		System.arraycopy(tail, 0, a1, base.length, tail.length);
		final String ha1 = MiscUtils.toHex(DigestUtil.md5OfBytes(a1));
		final String ha2 = MiscUtils.toHex(DigestUtil.md5("AUTHENTICATE:" + uri));
		final String response = MiscUtils.toHex(DigestUtil.md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2));
		final StringBuffer sb = new StringBuffer();
		sb.append("username=\"").append(username).append("\",realm=\"").append(realm);
		sb.append("\",nonce=\"").append(nonce).append("\",cnonce=\"").append(cnonce);
		sb.append("\",nc=00000001,qop=auth,digest-uri=\"").append(uri).append("\",response=").append(response);
		if ("UTF-8".equals(charset)) {
			sb.append(",charset=utf-8");
		}
		return sb.toString();
	}

	/**
	 * Returns the value of a name=value or name="value" entry of a challenge.
	 */
	private static String param(final String challenge, final String name, final String fallback) {
		int i = 0;
		while (i < challenge.length()) {
			final int eq = challenge.indexOf('=', i);
			if (eq == -1) {
				break;
			}
			final String key = challenge.substring(i, eq).trim();
			int end;
			String value;
			if (eq + 1 < challenge.length() && challenge.charAt(eq + 1) == '"') {
				end = challenge.indexOf('"', eq + 2);
				if (end == -1) {
					end = challenge.length();
				}
				value = challenge.substring(eq + 2, end);
				end = challenge.indexOf(',', end);
			} else {
				end = challenge.indexOf(',', eq);
				value = challenge.substring(eq + 1, end == -1 ? challenge.length() : end);
			}
			if (key.equals(name)) {
				return value;
			}
			i = end == -1 ? challenge.length() : end + 1;
		}
		return fallback;
	}

	/**
	 * Decodes the base64 text of a SASL challenge (UTF-8).
	 */
	private static String decode(final String text) throws ProtocolException {
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		final byte[] out = new byte[text == null ? 0 : text.length() * 3 / 4];
		int n = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			final int v = alphabet.indexOf(text.charAt(i));
			if (v == -1) {
				continue;
			}
			bits = (bits << 6) | v;
			if ((count += 6) >= 8) {
				count -= 8;
				out[n++] = (byte) (bits >> count);
			}
		}
		try {
			return new String(out, 0, n, "UTF-8");
		} catch (IOException ex) {
			throw new ProtocolException(ex.getMessage());
		}
	}

	/**
	 * Asks for zlib compression of what the server sends, in the standard or the Nokia form.
	 * Returns true when the input is now inflated.
	 */
	private boolean compress(final StreamFeatures features) throws ProtocolException {
		final CompressRequest request = new CompressRequest("zlib");
		if (features.compression == null || !features.compression.contains("zlib")) {
			if (features.bind == null || !features.bind.contains("zlib")) {
				return false;
			}
			request.compressMethodName = XmppNamespaces.compressionMethod;
			request.compressNamespace = XmppNamespaces.zlibNamespace;
		}
		this.reader.feed("compressed");
		this.send(request);
		if (this.await(new int[] { 18, 38, 39 }).getEventId() != 38) {
			return false;
		}
		synchronized (this) {
			this.input = new InflatingInputStream(this.input, true);
		}
		return true;
	}

	/**
	 * Binds the account's resource and keeps the full JID the server gives.
	 */
	private void bind(final StreamFeatures features, final ConnectionConfig config) throws ProtocolException {
		final BindIq bind = new BindIq();
		bind.resource = config.getUserInfo().resource;
		if (features.startTls) {
			bind.bindNamespace = XmppNamespaces.bindNamespace;
		}
		final Event reply = this.request(bind);
		if (!(reply instanceof StanzaType22)) {
			throw new ProtocolException("Bind failed");
		}
		final String body = ((StanzaType22) reply).getBody();
		if (body != null) {
			final Jid jid = new Jid(body);
			final JabberId bound = new JabberId();
			bound.username = jid.node;
			bound.domain = jid.domain;
			bound.resource = jid.resource;
			config.setUserInfo(bound);
		}
	}

	/**
	 * Waits for the first queued handshake event with one of the ids.
	 */
	private Event await(final int[] ids) throws ProtocolException {
		final long end = System.currentTimeMillis() + TIMEOUT;
		synchronized (this.events) {
			while (true) {
				for (int i = 0; i < this.events.size(); i++) {
					final Event event = (Event) this.events.elementAt(i);
					if (event.getEventId() == 5) {
						throw new ProtocolException("Stream error " + ((StreamError) event).getCode());
					}
					for (int j = 0; j < ids.length; j++) {
						if (event.getEventId() == ids[j]) {
							this.events.removeElementAt(i);
							return event;
						}
					}
				}
				if (this.failure != null) {
					throw new ProtocolException("Connection lost: " + this.failure.getMessage());
				}
				final long left = end - System.currentTimeMillis();
				if (left <= 0L) {
					throw new ProtocolException("No answer from server");
				}
				try {
					this.events.wait(left);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Takes replies to pending requests and the events of the sign-in; answers version queries.
	 */
	public final void onEvent(final Event event) {
		if (event instanceof Stanza2) {
			final Stanza2 stanza = (Stanza2) event;
			final PendingRequest pending = RequestCache.getInstance().get(stanza.getId());
			if (pending != null && pending.getResponse() == null) {
				synchronized (pending) {
					pending.setResponse(event);
					pending.notifyAll();
				}
			} else if (event.getEventId() == 24 && "get".equals(stanza.getType())) {
				final VersionQuery reply = new VersionQuery();
				reply.setType(IqRequest.RESULT);
				reply.setTo(stanza.getFrom());
				reply.id = stanza.getId();
				reply.name = XmppConstants.bindUrl;
				reply.version = XmppConstants.host;
				reply.os = XmppConstants.hostAddress;
				try {
					this.send(reply);
				} catch (ProtocolException ex) {
				}
			}
			return;
		}
		final boolean online = this.getState() == 1;
		switch (event.getEventId()) {
			case 5:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 38:
			case 39:
				synchronized (this.events) {
					if (!online) {
						this.events.addElement(event);
						this.events.notifyAll();
					}
				}
				break;
		}
	}

	/**
	 * Writes a stanza. A write failure while signed in drops the link.
	 */
	public final void send(final Stanza stanza) throws ProtocolException {
		final XmlWriter writer;
		synchronized (this) {
			writer = this.writer;
		}
		if (writer == null) {
			throw new ProtocolException("Not connected");
		}
		try {
			synchronized (writer) {
				stanza.writeTo(writer);
				writer.flush();
			}
		} catch (IOException ex) {
			this.onError(ex);
			throw new ProtocolException(ex.getMessage(), ex);
		}
	}

	/**
	 * Sends a request and waits for the event with its id. A stanza without id gets a new one.
	 * Returns null when no answer comes in time.
	 */
	public final Event sendRequest(final Stanza stanza) throws ProtocolException {
		final PendingRequest pending;
		if (stanza.id == null) {
			pending = RequestCache.getInstance().create();
			stanza.id = pending.getRequestId();
		} else {
			pending = new PendingRequest(stanza.id);
		}
		try {
			this.send(stanza);
			pending.await(pending.getTimeout());
		} catch (InterruptedException ex) {
		} finally {
			RequestCache.getInstance().remove(pending.getRequestId());
		}
		return pending.getResponse();
	}

	/**
	 * Like sendRequest, but no answer in time is a ProtocolException.
	 */
	public final Event request(final Stanza stanza) throws ProtocolException {
		final Event reply = this.sendRequest(stanza);
		if (reply == null) {
			throw new ProtocolException("No answer from server");
		}
		return reply;
	}

	/**
	 * Adds a handler for streamed results to the current parse, and to the parses after a new
	 * sign-in. Returns false, and keeps nothing, when no parse runs.
	 */
	public final synchronized boolean register(final PatternHandler handler) {
		if (!this.handlers.contains(handler)) {
			this.handlers.addElement(handler);
		}
		if (this.addHandlers()) {
			return true;
		}
		this.handlers.removeElement(handler);
		return false;
	}

	public final synchronized void unregister(final PatternHandler handler) {
		this.handlers.removeElement(handler);
		final StanzaHandler2 stanzaHandler = this.getStanzaHandler();
		if (stanzaHandler != null) {
			stanzaHandler.removeListener(handler);
		}
	}

	private boolean addHandlers() {
		final StanzaHandler2 stanzaHandler = this.getStanzaHandler();
		if (stanzaHandler == null || this.state != 1) {
			return false;
		}
		for (int i = 0; i < this.handlers.size(); i++) {
			stanzaHandler.addListener((PatternHandler) this.handlers.elementAt(i));
		}
		return true;
	}

	private StanzaHandler2 getStanzaHandler() {
		final XmppParser parser;
		if (this.reader == null || (parser = this.reader.getParser()) == null) {
			return null;
		}
		return parser.getHandler();
	}

	/**
	 * The phone's data link is held by a call: the pings stop until the next sign-in.
	 */
	public final void suspend() {
		final PingTask probe;
		synchronized (this) {
			probe = this.state == 1 ? this.probe : null;
		}
		if (probe != null) {
			probe.finish(false);
		}
	}

	/**
	 * Drops the link, if any, and tells the listener with the reason: null for a plain reset, 7
	 * for a new sync, 8 for a forced logout.
	 */
	public final void applyState(final Integer reason) {
		if (this.getState() != -1) {
			this.close(true);
			this.notifyListener(-1, reason);
		}
	}

	/**
	 * Closes the link without telling the listener.
	 */
	public final void stop() {
		this.close(true);
		EventDispatcher.getInstance().removeListener(this);
	}

	/**
	 * The stream reader failed, or a write did: while signed in the link is dropped and the
	 * listener told; during the sign-in the waiting step fails.
	 */
	public final void onError(final Throwable error) {
		final int state = this.getState();
		if (state != 1) {
			if (state != -1) {
				this.setFailure(error);
			}
			return;
		}
		this.close(false);
		this.notifyListener(-1, error);
	}

	private void setFailure(final Throwable error) {
		synchronized (this.events) {
			if (this.failure == null) {
				this.failure = error;
			}
			this.events.notifyAll();
		}
	}

	private void close(final boolean sendClose) {
		final StreamConnection socket;
		final InputStream input;
		final XmlWriter writer;
		final StreamReader reader;
		final PingTask probe;
		synchronized (this) {
			socket = this.socket;
			input = this.input;
			writer = this.writer;
			reader = this.reader;
			probe = this.probe;
			this.socket = null;
			this.input = null;
			this.writer = null;
			this.reader = null;
			this.probe = null;
			this.state = -1;
		}
		this.setFailure(new IOException("Connection closed"));
		if (probe != null) {
			probe.finish(true);
		}
		if (reader != null) {
			reader.stop();
		}
		if (writer != null) {
			try {
				synchronized (writer) {
					if (sendClose) {
						new StreamClose().writeTo(writer);
					}
					writer.close();
				}
			} catch (Exception ex) {
			}
		}
		try {
			if (input != null) {
				input.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ex) {
		}
	}

	private void notifyListener(final int event, final Object detail) {
		final ControllerListener listener = this.listener;
		if (listener != null) {
			listener.onEvent(event, detail);
		}
	}
}

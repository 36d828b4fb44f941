/*
 * Keeps one shared controller that turns client requests, radio changes, foreground changes and
 * network events into connect, disconnect, forced-login and sync tasks run on a DelayedTaskRunner.
 * Each task is a ConnectionTask, and scheduling one clears every queued task, so only the newest
 * intent survives. Connection state is 1 when disconnected, 2 while a login is under way and 3
 * when connected, and each change goes to the registered Callback2 listeners. Failed logins are
 * retried after a backoff that grows from the manager's earliest time to 12000 ms and then doubles
 * up to 1536000 ms. createInstance must run before getInstance returns anything.
 */
package unnamed;

import com.nokia.mid.appl.loco.LoCoMidlet;

import java.util.Vector;

/**
 * Controls instant messaging service connection.
 */
public final class ConnectionController implements ConnectionListener,
		SessionCallback, RadioModeListener, AccountListener, ControllerListener,
		TimeoutListener {

	/**
	 * Stays set after destroyInstance, so getInstance keeps returning the disposed object until
	 * createInstance replaces it.
	 */
	private static ConnectionController instance;

	/**
	 * Initialises singleton instance.
	 */
	public static synchronized void createInstance() {
		instance = new ConnectionController();
	}

	/**
	 * Returns reference to singleton instance.
	 * @see #createInstance()
	 */
	public static synchronized ConnectionController getInstance() {
		return instance;
	}

	/**
	 * Destroys singleton instance.
	 */
	public static synchronized void destroyInstance() {
		// Listeners are detached and the sender stopped first. Then disposed is set, which turns
		// onEvent, addRequest and all scheduling into no-ops, before the queue, requests, callback
		// and network are dropped. The final applyState(null) goes straight to the sender, so
		// disposed does not block it.
		if (instance != null) {
			ConnectionController instance = ConnectionController.instance;
			instance.controller.removeListener(instance);
			instance.controller.stop();
			SettingsManager.getInstance().removeCellularRadioListener(instance);
			instance.disposed = true;
			instance.scheduler.clearTasks();
			instance.requests.removeAllElements();
			ConnectionManager net = instance.network;
			RequestSender connection = instance.controller;
			net.clearCallback();
			instance.network.shutdown();
			instance.applyState((Integer) null);
			instance.pendingTask = null;
			instance.deferredTask = null;
		}
	}

	private ConnectionManager network = null;

	private boolean disposed = false;
	/**
	 * 1 = disconnected, 2 = login under way, 3 = connected; written only under this object's lock.
	 */
	private int state = 1;
	private boolean cellMode;
	/**
	 * Current retry delay in milliseconds, or -1 after resetBackoff. previousDelay holds the value
	 * before the last setBackoff, which lets increaseBackoff tell its first and second steps
	 * apart.
	 */
	private long backoffDelay;
	private long previousDelay;
	/**
	 * Active ClientInfo requests; the vector is also the lock for every change to it.
	 */
	private final Vector requests;

	private final RequestSender controller;
	private DelayedTaskRunner scheduler;
	private final NodeList listeners;
	private boolean foreground = false;
	/**
	 * Task parked in the foreground on a multi-SIM device; pause schedules it at once.
	 */
	private ConnectionTask pendingTask = null;
	/**
	 * Connect task created when the cell radio turns on; only enable schedules it.
	 */
	private ConnectionTask deferredTask = null;
	/**
	 * Retry delay in milliseconds from onTimeout, 0 when none; while offline it overrides any
	 * backoff value.
	 */
	private long retryDelay = 0;
	/**
	 * Set by disable and cleared by every checkConnectivity call; while set, a connected check
	 * forces a reconnect.
	 */
	private boolean suspended = false;

	/**
	 * Registers this object with the request sender, the connection manager and the radio
	 * settings. The radio query also supplies the initial cell mode, and a failure there aborts
	 * construction.
	 */
	private ConnectionController() {
		this.resetBackoff();
		this.controller = new RequestSender();
		this.controller.setListener((ControllerListener) this);
		this.requests = new Vector();
		this.listeners = new NodeList();
		this.network = ConnectionManager.getInstance();
		this.network.addListener(this);
		this.network.setCallback(this.controller);
		try {
			this.cellMode = SettingsManager.getInstance().isCellularRadioEnabled((RadioModeListener) this);
		} catch (Exception ex) {
			throw new IllegalStateException("Cell mode events unavailable");
		}
		this.scheduler = new DelayedTaskRunner(5, "XmppConnectionManagerTaskHandler");
	}

	/**
	 * Returns interface to connection controller.
	 */
	public final RequestSender getController() {
		if (!this.disposed) {
			return this.controller;
		}
		return null;
	}

	/**
	 * Returns configuration for connection.
	 */
	public final ConnectionConfig getConnection() {
		RequestSender connection;
		if ((connection = this.getController()) != null) {
			return connection.getConnectionConfig();
		}
		return null;
	}

	/**
	 * Returns active account entry or <code>null</code> if not connected.
	 */
	public final Account getAccount() {
		// Only a connected controller reports an account, whatever the configuration holds.
		if (!this.isConnected()) {
			return null;
		}
		ConnectionConfig conn;
		if ((conn = this.getConnection()) != null) {
			return conn.getAccount();
		}
		return null;
	}
	
	/**
	 * Returns account id of active account or <code>null</code> if not connected.
	 */
	public final Integer getAccountId() {
		Account account;
		if ((account = this.getAccount()) != null) {
			return new Integer(account.getAccountId());
		}
		return null;
	}
	
	/**
	 * Checks cell mode.
	 */
	public final boolean isCellMode() {
		return this.cellMode;
	}

	/**
	 * Returns current state of connection.
	 */
	public final synchronized int getState() {
		return this.state;
	}

	public final synchronized boolean isConnected() {
		if (this.state == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Adds new request or updates existing one for active session.
	 */
	public final void addRequest(final ClientInfo request) {
		synchronized (this.requests) {
			if (this.disposed) {
				return;
			}
			int n;
			// A request with the same app id and visibility as an existing one replaces it in
			// place without scheduling anything.
			if ((n = this.indexOfRequest(request)) == -1) {
				this.requests.addElement(request);
				// Only the first request triggers a connect. Its delay is the default timeout
				// minus the foreground time, clamped at zero: with 30000 and 10000 the connect
				// runs after 20000 ms. A foreground time of -1 means no delay.
				if (this.requests.size() == 1) {
					final LoCoMidlet midlet = OmbServer.getInstance().getManager().getMidlet();
					final long t = midlet.getForegroundTime();
					long n2 = 0L;
					if (t > -1) {
						final long nextPushTime = this.getDefaultTimeout();
						if ((n2 = nextPushTime - t) < 0L) {
							n2 = 0L;
						}
					}
					this.scheduleTask(1, n2, true);
				}
			} else {
				this.requests.setElementAt(request, n);
			}
		}
	}

	/**
	 * Returns the position of the first request with equal app id and visibility, or -1.
	 */
	private int indexOfRequest(final ClientInfo request) {
		final String accountId = request.getAppId();
		final String visibility = request.getVisibility();
		for (int i = 0; i < this.requests.size(); ++i) {
			final ClientInfo client = (ClientInfo) this.requests.elementAt(i);
			if (RecordReader.objectsEqual((Object) accountId, (Object) client.getAppId()) && RecordReader.objectsEqual((Object) visibility, (Object) client.getVisibility())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Connects to the server if disconnected.
	 */
	public final synchronized void connect() {
		// Only a disconnected controller schedules a connect; during a login or when connected
		// nothing happens.
		if (this.state == 1) {
			this.scheduleTask(1, 0, true);
		}
	}
	/**
	 * Queues a forced login (type 4) after the given milliseconds, replacing any queued task.
	 */
	public final void scheduleRetry(long after) {
		this.scheduleTask(4, after, false);
	}

	/**
	 * Removes request that is no longer needed.
	 * @param request push request
	 * @param reason reason code
	 */
	public final void removeRequest(final ClientInfo request, int reason) {
		synchronized (this.requests) {
			final int n;
			if ((n = this.indexOfRequest(request)) != -1) {
				this.requests.removeElementAt(n);
			}
			final int size = this.requests.size();
			boolean doUserAuthReq = false;
			boolean onlyProfileSync = true;
			final Account current = this.getAccount();
			boolean doDelete = false;
			// With a type 2 account, the remaining requests decide whether to disconnect.
			if (((current != null) ? current.getAccountType() : -1) == 2) {
				doDelete = true;
			}
			// onlyProfileSync ends true when every remaining request needs user authentication,
			// including when none remain; doUserAuthReq ends true when at least one does.
			for (int i = 0; i < size; ++i) {
				ClientInfo info = (ClientInfo)this.requests.elementAt(i);
				onlyProfileSync &= info.isRequireUserAuthentication();
				doUserAuthReq |= info.isRequireUserAuthentication();
			}
			// A running sync task blocks both disconnect branches. No requests left means
			// disconnect, as does a type 2 account whose remaining requests all need
			// authentication. If requests remain, none needs authentication and the state is not
			// 3, a connect is queued instead.
			if (size == 0 && !this.hasPendingTask(3)) {
				this.scheduleTaskWithReason(2, 0, reason, false);
			} else if (doDelete && onlyProfileSync && !this.hasPendingTask(3)) {
				this.scheduleTaskWithReason(2, 0, reason, false);
			} else if (!doUserAuthReq && this.requests.size() > 0 && !this.isConnected()) {
				this.scheduleTask(1, 0, false);
			}
		}
	}

	/** Removes all requests for active session. */
	public final void resetRequests(final int n) {
		// Clears every request and queues an immediate disconnect with reason n, even while a sync
		// task runs.
		synchronized (this.requests) {
			this.requests.removeAllElements();
			this.scheduleTaskWithReason(2, 0, n, false);
		}
	}
	
	/**
	 * True only while the scheduler's current task is a ConnectionTask of type 3, the sync task;
	 * callers pass 3.
	 */
	private boolean hasPendingTask(final int n) {
		final ConnectionTask connectionTask = (ConnectionTask) this.scheduler.getCurrentTask();
		int type;
		if ((type = ((connectionTask != null) ? ConnectionTask.getType(connectionTask) : -1)) == 3) {
			return true;
		}
		return false;
	}
	
	public final void requestSync() {
		// Replaces queued tasks with an immediate sync check, which may invalidate the session and
		// log in again.
		this.scheduleTask(3, 0, true);
	}

	/**
	 * Adds connection listener to be notified about connection changes.
	 */
	public final void addListener(final Callback2 listener) {
		synchronized (this.listeners) {
			// After disposal no listener is added, and a listener already present is not added
			// twice.
			if (!this.disposed && !this.listeners.contains(listener)) {
				this.listeners.add(listener);
			}
		}
	}

	/**
	 * Removes connection listener.
	 */
	public final void removeListener(final Callback2 listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Called when the cellular radio settings of the phone change.
	 */
	public final void onRadioModeChanged(final boolean cellMode) {
		// Radio on defers a connect until enable. Radio off schedules a disconnect at once,
		// which also drops queued tasks.
		this.cellMode = cellMode;
		if (cellMode) {
			// This parked task is dropped if any task is scheduled before enable runs, because
			// scheduleTaskWithReason clears it.
			this.deferredTask = new ConnectionTask(this, 1, new Integer(0), false);
		} else {
			this.scheduleTask(2, 0, false);
		}
	}

	/**
	 * Control calls this method when state might have been changed.
	 */
	public final void onEvent(final int n, final Object o) {
		if (this.disposed) {
			return;
		}
		// An Integer payload is an error code handed to listeners; any other payload leaves it 0.
		int errorCode = 0;
		if (o instanceof Integer) {
			errorCode = (int)o;
		}
		final int mapEventToState;
		if ((mapEventToState = this.mapEventToState(n)) != -1) {
			this.setState(mapEventToState, errorCode);
			// After a drop to state 1 with no sync task running, code 7 retries at once with a
			// fresh backoff. A Throwable whose message is Secure read failed raises the backoff to
			// at least 60000 ms, or grows it if already there, and reschedules. Anything else goes
			// through retryOrReset.
			if (mapEventToState == 1 && !this.hasPendingTask(3)) {
				if (errorCode == 7) {
					this.resetAndRetry();
				} else if (o instanceof Throwable) {
					if ("Secure read failed".equals(((Throwable) o).getMessage())) {
						if (this.backoffDelay < 60000L) {
							this.setBackoff(60000L);
						} else {
							this.increaseBackoff();
						}
						this.rescheduleBackoff();
					} else {
						this.retryOrReset();
					}
				} else {
					this.retryOrReset();
				}
			}
		}
	}

	public final void onAccountAdded(final Account account) {
	}

	public final void onAccountRemoved(final Account account) {
	}

	public final void onAccountChanged(final Account account, final Account account2) {
		// Account changes matter only while attemptLogin waits for a usable account. The listener
		// is removed on the first change, and a connect is queued if requests exist.
		SessionManager.getInstance().removeListener((AccountListener) this);
		this.scheduleIfRequests(0, true);
	}

	/**
	 * Event 1 maps to state 3 and event -1 to state 1. Other events, and any event while a login
	 * is under way (state 2), give -1 and change nothing.
	 */
	private synchronized int mapEventToState(final int n) {
		int n2 = -1;
		if (this.state != 2) {
			switch (n) {
			case 1: {
				n2 = 3;
				break;
			}
			case -1: {
				n2 = 1;
				break;
			}
			}
		}
		return n2;
	}

	/**
	 * The compare and write happen under the lock, but listeners run outside it so they can call
	 * back in. An unchanged state notifies no one, and a failing listener does not stop the rest.
	 */
	private void setState(final int state, final int n) {
		synchronized (this) {
			if (this.state == state) {
				return;
			}
			this.state = state;
		}
		final NodeIterator iterator = this.listeners.iterator();
		Callback2 listener;
		while ((listener = (Callback2) iterator.next()) != null) {
			try {
				listener.onChange(state, n);
			} catch (Exception ex) {
				;
			}
		}
	}

	private void scheduleTask(final int n, final long n2, final boolean b) {
		this.scheduleTaskWithReason(n, n2, 0, b);
	}

	private void scheduleTaskWithReason(final int n, final long n2, final int n3, final boolean b) {
		if (!this.disposed) {
			// A new connect is dropped when the next queued task is already a connect due before
			// now plus n2. For example, a connect due in 5000 ms survives a request for one in
			// 10000 ms.
			if (n == 1 && this.scheduler.peekNextTask() != null && this.scheduler.peekNextTask() instanceof ConnectionTask && ConnectionTask.getType((ConnectionTask) this.scheduler.peekNextTask()) == n && this.scheduler.getNextRunTime() != -1L && this.scheduler.getNextRunTime() < System.currentTimeMillis() + n2) {
				return;
			}
			// Every other call clears the whole queue and both parked tasks, so only this task
			// remains.
			this.scheduler.clearTasks();
			this.pendingTask = null;
			this.deferredTask = null;
			final ConnectionTask connectionTask = new ConnectionTask(this, n, new Integer(n3), b);
			this.scheduler.schedule(connectionTask, n2);
		}
	}

	/**
	 * Queues a connect only while requests exist, so backoff retries stop once the last request is
	 * gone.
	 */
	private void scheduleIfRequests(final long n, final boolean b) {
		synchronized (this.requests) {
			if (this.requests.size() > 0) {
				this.scheduleTask(1, n, b);
			}
		}
	}
	
	/**
	 * Runs on the scheduler thread through ConnectionTask. doForce (type 4) resets the sender and
	 * logs in whatever its mode. Otherwise mode 1 returns with no state change, modes 0 and 2 end
	 * in state 2, and any other mode resets and proceeds.
	 */
	private void attemptLogin(final boolean trySignIn, final boolean doForce) {
		// With cell mode off the state becomes 1 and no login is tried.
		if (!this.cellMode && (ConnectionManager.enabled || !this.cellMode)) {
			this.setState(1, 0);
			return;
		}
		int state = 3;
		int errorCode = 0;
		final int mode = this.controller.getState();
		if (!doForce && mode == 1) {
			return;
		}
		// the resulting state is reported once, on every way out
		try {
			this.setState(2, 0);
			if (doForce) {
				this.applyState(null);
			} else {
				switch (mode) {
					case 0:
					case 2:
						state = 2;
						return;
					case 1:
						return;
					default:
						this.applyState(null);
						break;
				}
			}

			final SessionManager instance = SessionManager.getInstance();
			final Account currentEntry = instance.getCurrentEntry();
			final int[] countByStatus = OmbServer.getInstance().getManager().countByStatus();
			// When no usable account or session exists, the login is skipped with state 1 and code
			// 1. This object then listens for account changes, and onAccountChanged retries.
			if (!trySignIn && currentEntry == null
					|| (currentEntry == null || currentEntry.getAccountType() == 1 || countByStatus[0] > 0 && countByStatus[1] == 0) && !instance.hasValidSession()
					|| instance.getActiveEntry() == null
					|| instance.getActiveEntry().getAccountType() == 2 && countByStatus[0] > 0 && countByStatus[1] == 0) {
				// no usable account yet: wait for account changes
				instance.addListener((AccountListener) this);
				state = 1;
				errorCode = 1;
				return;
			}
			final Account activeEntry = instance.getActiveEntry();
			this.controller.addTimeoutListener((TimeoutListener) this);
			this.controller.login(activeEntry);
			ProbeScheduler probe;
			// With WLAN selected or a network available, the probe is postponed by 145000 ms; a
			// successful login then resets the backoff and ends in state 3.
			if ((NetworkAddress.isWlanSelected() || NetworkAddress.isNetworkAvailable()) && (probe = this.controller.getProbe()) != null) {
				probe.postpone(145000L);
			}
			this.resetBackoff();
		} catch (ProtocolException ex) {
			// No account gives code 1, a message starting Login failed. gives 2, and any other
			// gives 3. The backoff then grows, and a retry is queued if requests exist.
			state = 1;
			if ("No account".equals(ex.getMessage())) {
				errorCode = 1;
			} else if (ex.getMessage().startsWith("Login failed.")) {
				errorCode = 2;
			} else {
				errorCode = 3;
			}
			this.increaseBackoff();
			this.rescheduleBackoff();
		} finally {
			this.setState(state, errorCode);
		}
	}
	
	/**
	 * After a reset the steps run: default timeout, then 12000, then 24000, 48000 and so on to
	 * 1536000, where it stays. Each step still passes through setBackoff's cap and offline
	 * override.
	 */
	private synchronized void increaseBackoff() {
		if (this.backoffDelay == -1L) {
			this.setBackoff(this.getDefaultTimeout());
		} else if (this.previousDelay == -1L) {
			this.setBackoff(12000L);
		} else if (this.backoffDelay << 1 <= 1536000L) {
			this.setBackoff(this.backoffDelay << 1);
		} else {
			this.backoffDelay = 1536000L;
			this.previousDelay = 1536000L;
		}
	}

	/**
	 * Waits the current backoff, or the default timeout when reset.
	 */
	private final synchronized void rescheduleBackoff() {
		this.scheduleIfRequests(this.getBackoffDelay(), false);
	}

	private final synchronized void resetBackoff() {
		this.backoffDelay = (this.previousDelay = -1L);
	}

	/**
	 * With a retry delay set the current backoff is kept; otherwise it is reset, so the retry
	 * waits the default timeout.
	 */
	private final synchronized void retryOrReset() {
		if (this.retryDelay > 0L) {
			this.rescheduleBackoff();
		} else {
			this.resetBackoff();
			this.rescheduleBackoff();
		}
	}

	/**
	 * Clears the backoff and queues a connect at once if requests exist.
	 */
	private final synchronized void resetAndRetry() {
		this.resetBackoff();
		this.scheduleIfRequests(0, false);
	}

	private synchronized long getBackoffDelay() {
		long defaultTimeout;
		if ((defaultTimeout = this.backoffDelay) == -1L) {
			defaultTimeout = this.getDefaultTimeout();
		}
		return defaultTimeout;
	}

	private long getDefaultTimeout() {
		return OmbServer.getInstance().getManager().getEarliestTime();
	}

	/**
	 * Caps n at the larger of the default timeout and 1536000 ms: a default of 600000 and n of
	 * 3000000 give 1536000. When offline with a retry delay set, that delay is used instead. The
	 * old value moves to previousDelay.
	 */
	private synchronized void setBackoff(long n) {
		long longValue = this.getDefaultTimeout();
		if (longValue < 1536000L) {
			longValue = 1536000L;
		}
		if (n > longValue) {
			n = longValue;
		}
		if (!this.network.isOnline() && this.retryDelay > 0L) {
			n = this.retryDelay;
		}
		this.previousDelay = this.backoffDelay;
		this.backoffDelay = n;
	}

	private void applyState(final Integer n) {
		this.controller.applyState(n);
	}

	private void setPendingTask(int n, final int n2, final boolean b) {
		this.pendingTask = new ConnectionTask(this, n, new Integer(n2), b);
	}

	public final void resume() {
		// On multi-SIM during a login, a connect is parked; pause later runs it at once.
		if (MiscUtils.isMultiSim() && this.getState() == 2) {
			this.setPendingTask(1, 0, true);
		}
		this.foreground = true;
	}

	public final void pause() {
		this.foreground = false;
		if (this.pendingTask != null) {
			this.scheduler.schedule(this.pendingTask, 0);
			this.pendingTask = null;
		}
	}

	/**
	 * Runs the connect deferred by onRadioModeChanged after the default timeout. Otherwise it only
	 * checks connectivity.
	 */
	public final void enable() {
		if (this.deferredTask != null) {
			this.scheduler.schedule(this.deferredTask, this.getDefaultTimeout());
			this.deferredTask = null;
		} else {
			this.checkConnectivity(false);
		}
	}

	/**
	 * While connected, a forced login is queued only after disable or when b is true, and only if
	 * the manager is neither busy nor running a task; offline it waits the retry delay. While
	 * disconnected, a set retry delay becomes the backoff, otherwise the retry is immediate with a
	 * fresh backoff. State 2 only clears suspended.
	 */
	public final synchronized void checkConnectivity(final boolean b) {
		if (this.getState() == 3) {
			final boolean isBusy = OmbServer.getInstance().getManager().isBusy();
			if ((this.suspended || b) && !isBusy && !OmbServer.getInstance().getManager().isTaskRunning()) {
				long retryDelay = 0L;
				if (!this.network.isOnline()) {
					retryDelay = this.retryDelay;
				}
				this.scheduleTask(4, retryDelay, false);
			}
		} else if (this.state == 1) {
			if (this.retryDelay > 0L) {
				this.setBackoff(this.retryDelay);
				this.rescheduleBackoff();
			} else {
				this.resetAndRetry();
			}
		}
		this.suspended = false;
	}

	public final synchronized void disable() {
		this.suspended = true;
	}

	public final synchronized void touch() {
		// A disconnected controller with active push entries drops both the backoff and the retry
		// delay and forces a login at once.
		if (this.getState() == 1 && OmbPushManager.getInstance().countActive() > 0) {
			this.resetBackoff();
			this.retryDelay = 0L;
			this.scheduleTask(4, 0L, false);
		}
	}

	public final void onTimeout(final long n) {
		// The argument is in seconds: 30 gives 30000 ms.
		this.retryDelay = 1000L * n;
	}

	public final void forceLogout() {
		// Ends the probe, reports state 1 with code 8, and retries at once if requests remain.
		final ProbeScheduler probe = this.controller.getProbe();
		probe.finish(false);
		final Integer n = new Integer(8);
		this.applyState(n);
		this.setState(1, n.intValue());
		this.resetAndRetry();
	}
	
	/**
	 * These static helpers let ConnectionTask reach private members of its owner.
	 */
	static boolean isForeground(ConnectionController instance) {
		return instance.foreground;
	}
	
	static void schedulePendingTask(ConnectionController instance, int n, int n2, boolean b) {
		instance.setPendingTask(n, n2, b);
	}
	
	static void attemptLoginOn(ConnectionController instance, boolean b, boolean b2) {
		instance.attemptLogin(b, b2);
	}
	
	static void runSyncCheck(ConnectionController target) {
		ConnectionController instance = target;
		// A connected type 1 configuration needs no sync. Otherwise, with a valid session, a
		// connected controller invalidates it and applies code 7 before a non-forced login
		// attempt.
		if (target.isConnected()) {
			ConnectionConfig config;
			if ((config = instance.getConnection()) != null && config.getAccountType() == 1) {
				return;
			}
		}
		if (SessionManager.getInstance().hasValidSession()) {
			if (instance.isConnected()) {
				SessionManager.getInstance().invalidate();
				instance.applyState(new Integer(7));
			}
			instance.attemptLogin(false, false);
		}
	}
	
	static void applyStateOn(ConnectionController instance, Integer n) {
		instance.applyState(n);
	}
}

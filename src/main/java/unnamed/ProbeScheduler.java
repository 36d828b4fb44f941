/*
 * Runs the probe loop on its own thread, which start() launches. The loop waits waitTime, calls
 * probe(), then repeats while running. Each round it may start a ReconnectTask, waits a chosen
 * timeout, and probes again when that wait ends without a wake-up. The flags and the worker are
 * guarded by this object's monitor. The static helpers give other classes access to private state,
 * and cachedEntry is static, so all instances share it.
 */
package unnamed;

/**
 * This class is responsible for the scheduling of the probe requests
 */
public abstract class ProbeScheduler implements Runnable {
	public ProbeScheduler(final ProbeClient owner, final long interval) {
		this.owner = null;
		worker = null;
		running = false;
		wakeFlag = false;
		fixedDelay = -1L;
		waitTime = 0L;
		waiting = false;
		probeRequested = false;

		this.owner = owner;
		this.interval = 600000L;
	}
	
	public final void postpone(final long fixedDelay) {
		// While fixedDelay is positive, the loop starts no new worker and waits fixedDelay (145000
		// ms) between rounds.
		this.fixedDelay = 145000L;
		cancelWorker();
	}

	protected abstract boolean probe();

	public final synchronized void start(final long waitTime) {
		running = true;
		// run() waits 10000 ms before the first probe.
		this.waitTime = 10000L;
		new Thread(this).start();
	}

	public final synchronized void finish(final boolean flag) {
		// Passing true releases the owner, stops the loop and cancels the worker. Passing false
		// while a worker is active stops the loop but leaves the worker and the owner alone.
		// notifyAll wakes the loop so it sees running set to false.
		if (flag) {
			stopAll();
			cancelWorker();
		} else if (!hasWorker()) {
			stopAll();
		} else {
			markStopped();
		}
		notifyAll();
	}

	private void stopAll() {
		release();
		markStopped();
	}

	private void release() {
		if (owner != null) {
			owner.close();
			owner.reset();
		}
	}

	private void markStopped() {
		running = false;
		// Setting wakeFlag makes a loop woken by this call skip its probe.
		wakeFlag = true;
	}

	public final boolean isRunning() {
		return running;
	}

	public final synchronized void cancelWorker() {
		if (hasWorker()) {
			ReconnectTask t = worker;
			ConnectionManager.getInstance().removeListener(t);
			// cancelled is set and notified under the task's own lock, so a task waiting on that
			// lock wakes and sees it. worker is cleared so the loop can start a new one.
			synchronized (t.lock) {
				t.cancelled = true;
				t.lock.notifyAll();
			}
			worker = null;
		}
	}

	public final synchronized boolean hasWorker() {
		final ReconnectTask reconnectTask;
		// True only when a worker exists and has not yet set finished.
		final boolean flag = worker != null && !(reconnectTask = worker).finished;
		return flag;
	}

	/**
	 * Drops the current probe task and wakes the loop, which starts a fresh one.
	 */
	public final synchronized void restart() {
		cancelWorker();
		probeRequested = false;
		wakeUp();
	}

	public final synchronized void wakeUp() {
		// Ignored during the initial wait in run(). Otherwise the woken round skips probe() and
		// rechecks whether to start a worker.
		if (!waiting) {
			wakeFlag = true;
			notifyAll();
		}
	}

	private synchronized void notifyWaiters() {
		notifyAll();
	}

	public void run() {
		running = true;
		final boolean front = false;
		long timeout = 0L;
		if (owner != null) {
			// The cached entry is taken from the owner once, when the thread starts.
			cachedEntry = owner.getCachedInfo();
		}

		ProbeScheduler probeScheduler1 = ProbeScheduler.this;
		synchronized(this) {
			probeScheduler1.waiting = true;
			try {
				probeScheduler1.wait(probeScheduler1.waitTime);
			} catch(final InterruptedException interruptedexception) {
			}
			probeScheduler1.waiting = false;
		}
		// A finish() during the initial wait ends the thread before any probe.
		if (!running)
			return;
		else
		{
			probe();
			long l1;
			while (running) {
				final boolean flag1;
				final ProbeInfo entry = cachedEntry;
				synchronized (this) {
				// A worker starts only when there is no postponement and no pending request, the
				// cached entry is absent or expired, and no worker exists or the old one has
				// finished.
				if (fixedDelay <= 0L && !probeRequested && (entry == null || entry.isExpired())
						&& (worker == null || (flag1 = worker.finished))) {
					worker = new ReconnectTask(this);
					new Thread(worker).start();
				}
				}

				// For example, with no postponement and an entry whose keep-alive period is
				// 300000, the loop waits 300000 ms. With no entry, it waits the 600000 ms
				// interval.
				if (fixedDelay > 0L) {
					timeout = fixedDelay;
				} else if (entry != null) {
					synchronized (entry) {
						timeout = entry.getKeepAlivePeriod();
					}
				} else {
					timeout = interval;
				}
				final boolean flag;

				synchronized (this) {
					wakeFlag = false;
					try {
						wait(timeout);
					} catch (final InterruptedException interruptedexception1) {
					}
					// flag is true when the wait ended without wakeFlag being set: a timeout, an
					// interrupt or a spurious wake-up.
					flag = wakeFlag ^ true;
					if (wakeFlag) {
						wakeFlag = false;
					}
				}

				if (flag) {
					try {
						l1 = System.currentTimeMillis();
						probe();
						// A probe that took more than 10000 ms is run once more straight away.
						// Exceptions are swallowed so the loop keeps going.
						if ((l1 = System.currentTimeMillis() - l1) > 10000L) {
							probe();
						}
					} catch (final Exception exception) {

					}
				}
			}
		}
	}

	public final boolean hasOwner() {
		if (owner.getCachedInfo() != null) {
			return true;
		} else {
			return false;
		}
	}

	static ProbeClient getProbe(final ProbeScheduler probeScheduler) {
		return probeScheduler.owner;
	}

	static boolean markDirty(final ProbeScheduler probeScheduler, final boolean flag) {
		// probeRequested blocks new workers until restart() clears it. The method always returns
		// true.
		probeScheduler.probeRequested = true;
		return true;
	}

	static void wakeWaiters(final ProbeScheduler probeScheduler) {
		probeScheduler.notifyWaiters();
	}

	static void release(final ProbeScheduler probeScheduler) {
		probeScheduler.release();
	}

	static boolean isRunningOf(final ProbeScheduler probeScheduler) {
		return probeScheduler.running;
	}

	static ProbeInfo setCachedEntry(final ProbeInfo probeinfo) {
		ProbeScheduler.cachedEntry = probeinfo;
		return probeinfo;
	}

	static ProbeInfo getCachedEntry() {
		return ProbeScheduler.cachedEntry;
	}

	private long interval;
	private long waitTime;
	private ProbeClient owner;
	private ReconnectTask worker;
	private static ProbeInfo cachedEntry;
	private volatile boolean running;
	private boolean wakeFlag;

	private boolean probeRequested;
	private boolean waiting;
	private long fixedDelay;

}

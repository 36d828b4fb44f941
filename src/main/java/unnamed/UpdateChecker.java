/*
 * Keeps the application's record of its own and the latest published version and checks for
 * updates in the background. start runs run on a worker thread, which loads saved state, reports a
 * newly installed version to the server, schedules an UpdateCheckTask on a Timer for the next
 * check date, then waits on waitLock until an update is announced or stop is called. The task
 * calls back into waitIfPaused, rescheduleNext, notifyUpdateAvailable and the static accessors,
 * and state is saved through readFields and writeFields.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;

/**
 * UpdateChecker
 */
public final class UpdateChecker implements ConnectionListener, SessionCallback, Runnable, Streamable {

  /**
   * logger
   */
  private static final Category logger;
  /**
   * Replaced on every schedule, since a cancelled Timer cannot take new tasks.
   */
  private Timer timer;

  /**
   * Update notifier
   */
  private Listener notifier;

  /**
   * Update period
   */
  private static long updatePeriod;

  /**
   * Retry Delay
   */
  protected static long retryDelay = 60000;

  /**
   * Next check time
   */
  private long nextCheckTime;
  /**
   * Keeps schedule from adding a second pending task; rescheduleNext and stop clear it.
   */
  private boolean scheduled;

  /**
   * Format Version
   */
  private static int formatVersion;

  /**
   * Current version
   */
  private static int[] currentVersion;

  /**
   * Latest version
   */
  protected static int[] latestVersion;

  /**
   * Retries left
   */
  private int retriesLeft;

  /**
   * Set by resume(), cleared by pause()
   */
  private boolean paused;
  /**
   * Monitor for the paused flag handshake used by waitIfPaused, pause, resume, enable, disable and
   * stop.
   */
  private Object pauseLock;
  /**
   * Monitor that run waits on after scheduling; notifyUpdateAvailable and stop wake it.
   */
  private Object waitLock;

  /**
   * Enabled
   */
  private boolean enabled;

  /**
   * Update Checker Thread
   */
  private volatile NamedThread worker;

  /**
   * Last failure text from a check, sent with the next version request and then cleared.
   */
  private String lastMessage;
  /**
   * Elapsed milliseconds of the last version fetch, -1 until one is made; sent with the next
   * request and saved to the state file.
   */
  private long retryTime;

  static {
    logger         = null;
    // 2592000000 ms is 30 days between checks.
    updatePeriod   = 2592000000L;
    formatVersion  = 2;

    final int[] _temp = new int[3];
    _temp[0] = 0;
    _temp[1] = 0;
    _temp[2] = 0;

    currentVersion = _temp;

    final int[] _temp2 = new int[3];
    _temp2[0] = 0;
    _temp2[1] = 0;
    _temp2[2] = 0;
    latestVersion = _temp2;
  }

  /**
   * Creates a new instance of UpdateChecker
   *
   * @param notifier notifier
   */
  public UpdateChecker(final Listener notifier) {
    super();

    this.timer        = null;
    this.notifier     = null;
    this.nextCheckTime = 0L;
    this.scheduled    = false;
    this.retriesLeft  = 2;
    this.paused       = false;
    this.pauseLock    = null;
    this.waitLock     = null;
    this.enabled      = true;
    this.worker       = null;
    this.lastMessage  = null;
    this.retryTime    = -1L;

    // Checked before registering as a connection listener, so a null notifier leaves no
    // registration behind; enabled then starts as whatever the connection manager reports as
    // usable.
    if ((notifier == null)) {
      throw new NullPointerException("UpdateFiner notifier is null");
    }
    this.notifier = notifier;
    this.pauseLock = new Object();
    this.waitLock = new Object();
    ConnectionManager.getInstance().addListener(this);
    this.enabled = ConnectionManager.getInstance().isUsable();
  }

  /**
   * Starts the update checker
   */
  public final void start() {
    // worker doubles as a run flag: stop sets it to null, which ends the report loop, waitIfPaused
    // and run.
    UpdateChecker.this.worker = new NamedThread(this);
    UpdateChecker.this.worker.start();
  }

  /**
   * Saves the checker
   */
  private void save() {
    try {
      FileUtil.writeObject(this, UpdateChecker.getStateFile());
    } catch (IOException _ex) {
    }
  }

  /**
   * Called on worker run
   */
  @Override()
  public final void run() {
    String _locale;
    String _version;
    HttpFetcher _get;
    int[] _t;
    int[] _t2;
    _get = null;
    _t = null;
    _t2 = null;
    try {
      FileUtil.readObject(UpdateChecker.getStateFile(), this, true);
    } catch (IOException _ex) {
    }
    _t = UpdateChecker.currentVersion;
    _t2 = new int[3];
    _t2[0] = 0;
    _t2[1] = 0;
    _t2[2] = 0;
    // Reports only when a stored version exists (non-zero) and the running version from
    // getConfigKeys is ahead of it; state is saved first, then up to retriesLeft (2) attempts
    // follow, each failure sleeping retryDelay.
    if (((MidletInfo.compareVersions(_t, _t2) > 0) && (MidletInfo.compareVersions(AppLauncher.getInstance().getConfigKeys(), _t) > 0))) {
      {
        UpdateChecker.this.save();
        while ((UpdateChecker.this.retriesLeft > 0)) {
          UpdateChecker.this.waitIfPaused();
          if ((UpdateChecker.this.worker == null)) {
            break;
          }
          _locale = UpdateChecker.getLocale();
          _version = ((((UpdateChecker.currentVersion[0] + ".") + UpdateChecker.currentVersion[1]) + ".") + UpdateChecker.currentVersion[2]);
          _get = new HttpFetcher(MiscUtils.buildSuccessUrl("http://update.example/dist/report_status.php", _locale, _version, ConnectionManager.getInstance().getAccessMode()), _locale);
          // Only success is checked here; the response body is not used.
          _get.fetch(false);
          if (_get.isSuccess()) {
            break;
          }
          UpdateChecker.this.retriesLeft--;
          try {
            Thread.sleep(UpdateChecker.retryDelay);
          } catch (InterruptedException _ex) {
          }
        }
      }
    }
    // The stored current version is then overwritten in place with the running one.
    _t = AppLauncher.getInstance().getConfigKeys();
    if ((_t != null)) {
      UpdateChecker.currentVersion[0] = _t[0];
      UpdateChecker.currentVersion[1] = _t[1];
      UpdateChecker.currentVersion[2] = _t[2];
    }
    if ((UpdateChecker.this.worker == null)) {
      return;
    }
    UpdateChecker.this.schedule();
    synchronized (UpdateChecker.this.waitLock) {
      final boolean[] _avail;
      _avail = new boolean[1];
      _t2 = new int[3];
      _t2[0] = 0;
      _t2[1] = 0;
      _t2[2] = 0;
      // Run skips waiting only when a latest version is known (non-zero) and equals the current
      // one; otherwise it blocks until notifyUpdateAvailable or stop, and an interrupt also ends
      // it.
      if ((MidletInfo.compareVersions(UpdateChecker.latestVersion, _t2) != 0)) {
        if ((MidletInfo.compareVersions(UpdateChecker.currentVersion, UpdateChecker.latestVersion) == 0)) {
          _avail[0] = true;
        }
      }
      if (!_avail[0]) {
        try {
          UpdateChecker.this.waitLock.wait();
        } catch (InterruptedException _ex) {
        }
      }
    }
  }

  /**
   * Gets the next check date time
   *
   * @return date
   */
  private Date nextCheckDate() {
    long _time;
    _time = System.currentTimeMillis();
    final long _next;
    _next = (_time + UpdateChecker.updatePeriod);
    final Date _nextCheckDate;
    _nextCheckDate = new Date(_next);
    // A saved time within one period from now is kept, and a past one moves up to now so the timer
    // fires at once; zero, or a time beyond a period ahead, becomes now plus the period. Example:
    // with now at 1000 and a saved 400, the check is due at 1000. The result is saved on every
    // call.
    if (((this.nextCheckTime != 0L) && (this.nextCheckTime <= _next))) {
      if ((this.nextCheckTime < _time)) {
        this.nextCheckTime = _time;
        _nextCheckDate.setTime(this.nextCheckTime);
      }
      else if ((this.nextCheckTime >= _time)) {
        _nextCheckDate.setTime(this.nextCheckTime);
      }
    }
    else {
      this.nextCheckTime = _next;
    }
    this.save();
    return _nextCheckDate;
  }

  /**
   * Schedules the checker
   */
  private synchronized void schedule() {
    // Does nothing while a task is pending, so calls from run and from the task do not stack
    // timers.
    if (!this.scheduled) {
      if ((timer != null)) {
        timer.cancel();
      }
      timer = new Timer();
      this.scheduled = true;
      final Date _time;
      _time = this.nextCheckDate();
      timer.schedule(new UpdateCheckTask(this), _time);
    }
  }

  /**
   * Stops the checker
   */
  public final void stop() {
    // The timer and worker are cleared before the monitors are notified, so threads woken in
    // waitIfPaused and run see the null worker and return.
    if ((this.timer != null)) {
      this.timer.cancel();
    }
    this.timer = null;
    this.scheduled = false;
    this.worker = null;
    ConnectionManager.getInstance().removeListener(this);
    save();
    synchronized (this.pauseLock) {
      this.pauseLock.notifyAll();
    }
    synchronized (this.waitLock) {
      this.waitLock.notifyAll();
    }
  }

  /**
   * Reschedules the next update check
   */
  public final void rescheduleNext() {
    // Setting nextCheckTime to one period ahead makes nextCheckDate keep it, and clearing
    // scheduled lets schedule build a new timer and task.
    this.nextCheckTime = (System.currentTimeMillis() + UpdateChecker.updatePeriod);
    this.scheduled = false;
    this.schedule();
  }

  /**
   * Called to pause update checking
   */
  public final void pause() {
    // Clearing the flag makes waitIfPaused block on its next call; a check already past that point
    // continues.
    synchronized (this.pauseLock) {
      this.paused = false;
    }
  }

  /**
   * Called to resume update checking
   */
  public final void resume() {
    // Setting the flag lets waitIfPaused return once the connection is usable; waiters are woken
    // here only while enabled, otherwise enable wakes them later.
    synchronized (this.pauseLock) {
      this.paused = true;
      if (this.enabled) {
        this.pauseLock.notifyAll();
      }
    }
  }

  /**
   * Enables the checker
   */
  public final synchronized void enable() {
    this.enabled = true;
    synchronized (this.pauseLock) {
      if (this.paused) {
        this.pauseLock.notifyAll();
      }
    }
  }

  /**
   * Disables the checker
   */
  public final synchronized void disable() {
    synchronized (this.pauseLock) {
      this.enabled = false;
    }
  }

  /**
   * Touch
   */
  public final synchronized void touch() {
  }

  /**
   * Waits if update checking is paused
   */
  protected final void waitIfPaused() {
    synchronized (this.pauseLock) {
      // Blocks while the flag is clear or the connection is unusable, until stop clears worker; an
      // interrupt returns at once with the conditions unmet.
      while ((!this.paused || !ConnectionManager.getInstance().isUsable()) && (this.worker != null)) {
        try {
          this.pauseLock.wait();
        } catch (InterruptedException _ex) {
          return;
        }
      }
    }
  }

  /**
   * Reads fields
   *
   * @param _in _in
   */
  public final void readFields(final DataInput _in) throws IOException {
    int _version;
    _version = _in.readInt();
    // Formats up to 2 are read; format 1 lacks the retry time, so retryTime keeps its value, and a
    // newer format leaves every field untouched and deletes the state file.
    if ((_version <= UpdateChecker.formatVersion)) {
      UpdateChecker.currentVersion[0] = _in.readInt();
      UpdateChecker.currentVersion[1] = _in.readInt();
      UpdateChecker.currentVersion[2] = _in.readInt();
      UpdateChecker.latestVersion[0] = _in.readInt();
      UpdateChecker.latestVersion[1] = _in.readInt();
      UpdateChecker.latestVersion[2] = _in.readInt();
      this.nextCheckTime = _in.readLong();
      if ((_version > 1)) {
        this.retryTime = _in.readLong();
      }
    }
    else {
      final String _file;
      _file = UpdateChecker.getStateFile();
      FileUtil.deletePath(_file);
    }
  }

  /**
   * Writes fields
   *
   * @param _out _out
   */
  public final void writeFields(final DataOutput _out) throws IOException {
    // Written in format 2 in the order readFields expects; an all-zero version array is replaced
    // with the running version before it is written.
    _out.writeInt(UpdateChecker.formatVersion);
    int[] _t;
    _t = new int[3];
    _t[0] = 0;
    _t[1] = 0;
    _t[2] = 0;
    if ((MidletInfo.compareVersions(UpdateChecker.currentVersion, _t) == 0)) {
      UpdateChecker.currentVersion = AppLauncher.getInstance().getConfigKeys();
    }
    _out.writeInt(UpdateChecker.currentVersion[0]);
    _out.writeInt(UpdateChecker.currentVersion[1]);
    _out.writeInt(UpdateChecker.currentVersion[2]);
    _t = new int[3];
    _t[0] = 0;
    _t[1] = 0;
    _t[2] = 0;
    if ((MidletInfo.compareVersions(UpdateChecker.latestVersion, _t) == 0)) {
      UpdateChecker.latestVersion = AppLauncher.getInstance().getConfigKeys();
    }
    _out.writeInt(UpdateChecker.latestVersion[0]);
    _out.writeInt(UpdateChecker.latestVersion[1]);
    _out.writeInt(UpdateChecker.latestVersion[2]);
    _out.writeLong(this.nextCheckTime);
    _out.writeLong(this.retryTime);
  }

  /**
   * Gets stateFile
   *
   * @return file name
   */
  private static String getStateFile() {
    return (FileUtil.basePath + "updateTime.dat");
  }

  /**
   * Gets the current version
   *
   * @return current Version
   */
  protected static int[] getCurrentVersion() {
    // Reads the running version from AppLauncher on each call rather than the currentVersion
    // field.
    return AppLauncher.getInstance().getConfigKeys();
  }

  /**
   * Gets the locale
   *
   * @return string
   */
  protected static String getLocale() {
    final String _c;
    _c = AppLauncher.getInstance().getConfigEntry();
    return _c;
  }

  /**
   * Notifies that an update is available
   */
  static void notifyUpdateAvailable(final UpdateChecker checker) {
    // Reschedules before notifying the listener, then wakes run's wait on waitLock.
    checker.rescheduleNext();
    checker.notifier.onUpdateAvailable();
    synchronized (checker.waitLock) {
      checker.waitLock.notifyAll();
    }
  }

  /**
   * These static accessors let UpdateCheckTask read and set the checker's private state.
   */
  static String getLastMessage(final UpdateChecker checker) {
    return checker.lastMessage;
  }

  static long getRetryTime(final UpdateChecker checker) {
    return checker.retryTime;
  }

  static String setLastMessage(final UpdateChecker checker, final String string) {
    return (checker.lastMessage = string);
  }

  static long setRetryTime(final UpdateChecker checker, final long _long) {
    return (checker.retryTime = _long);
  }

  static Category getLogger() {
    final Category _tmpCategory = UpdateChecker.logger;
    return _tmpCategory;
  }
}

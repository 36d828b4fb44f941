/*
 * Runs one timed update check for its UpdateChecker: it asks a server for the latest version text,
 * stores the parsed numbers in UpdateChecker.latestVersion, then either reports an update or has
 * the owner schedule the next check. The last failure text and fetch time pass through the owner's
 * static accessors to the next request, and each attempt first blocks in waitIfPaused.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Update Check Task
 */
public final class UpdateCheckTask extends TimerTask {

  /**
   * Owner
   */
  private final UpdateChecker owner;

  /**
   * Starts at 3 for each new task; a blank, failed response uses one, while a blank success or a
   * 404 sets it to 0 to end the loop.
   */
  private int attemptsLeft;

  /**
   * Creates a new instance of UpdateCheckTask
   *
   * @param owner parent
   */
  public UpdateCheckTask(final UpdateChecker owner) {
    super();

    this.owner = owner;
    this.attemptsLeft = 3;
  }

  /**
   * Called to run the timer task
   */
  @Override()
  public final void run() {
    HttpFetcher _get;
    String _locale;
    String _url;
    int[] _t;
    String[] _sto;
    String _text;
    String _trimmedText;
    _t = UpdateChecker.latestVersion;
    // A newer version already known from an earlier check is reported without contacting the
    // server.
    if ((MidletInfo.compareVersions(_t, UpdateChecker.getCurrentVersion()) > 0)) {
      {
        this.owner.waitIfPaused();
        UpdateChecker.notifyUpdateAvailable(this.owner);
        return;
      }
    }
    while ((this.attemptsLeft > 0)) {
      this.owner.waitIfPaused();
      _locale = UpdateChecker.getLocale();
      _url = MiscUtils.buildRequestUrl("http://update.example/version", _locale, ConnectionManager.getInstance().getAccessMode(), UpdateChecker.getLastMessage(this.owner), UpdateChecker.getRetryTime(this.owner));
      UpdateChecker.setLastMessage(this.owner, null);
      _get = new HttpFetcher(TextUtils2.removeSpaces(_url), _locale);
      _text = _get.fetch(true);
      UpdateChecker.setRetryTime(this.owner, _get.getElapsedMillis());
      if (MiscUtils.isBlank(_text)) {
        if (_get.isSuccess()) {
          this.attemptsLeft = 0;
          continue;
        }
        if ((_get.getResponseCode() == 404)) {
          this.attemptsLeft = 0;
          continue;
        }
        // Other failures use an attempt, pass on the HTTP code, or the error text when there is no
        // code (-1), and sleep retryDelay, so three failures mean three sleeps before
        // rescheduling.
        this.attemptsLeft--;
        if ((_get.getResponseCode() != -1)) {
          UpdateChecker.setLastMessage(this.owner, TextUtils2.removeSpaces(("" + _get.getResponseCode())));
        }
        else if (MiscUtils.isNotBlank(_get.getError())) {
          UpdateChecker.setLastMessage(this.owner, _get.getError());
        }
        try {
          Thread.sleep(UpdateChecker.retryDelay);
        } catch (InterruptedException _ex) {
        }
        continue;
      }
      _text = _text.replace('\r', ' ');
      _text = _text.replace('\n', ' ');
      _trimmedText = _text.trim();
      try {
        // The body is parsed as dot-separated integers; if parsing fails, latestVersion keeps its
        // earlier value and the comparison below still runs.
        _sto = MiscUtils.split(_trimmedText, '.');
        UpdateChecker.latestVersion = MiscUtils.parseInts(_sto);
      } catch (Exception _ex) {
        final Category _logger = UpdateChecker.getLogger();
        if ((_logger != null)) {
          _logger.log("UpdateTimeoutTask run - version exception", _ex);
        }
        UpdateChecker.setLastMessage(this.owner, TextUtils2.getHostname(_ex.toString()));
      }
      _t = UpdateChecker.latestVersion;
      if ((MidletInfo.compareVersions(_t, UpdateChecker.getCurrentVersion()) > 0)) {
        UpdateChecker.notifyUpdateAvailable(this.owner);
      }
      else {
        this.owner.rescheduleNext();
      }
      break;
    }
    // A parsed response breaks out with attempts left after already rescheduling or notifying, so
    // only exhausted attempts reschedule here.
    if ((this.attemptsLeft <= 0)) {
      this.owner.rescheduleNext();
    }
  }
}

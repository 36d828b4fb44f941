package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches requests
 */
public final class RequestCache {

  private final Hashtable entries;

  private static final String[] digitKeys;
  private static RequestCache instance;

  private static long nextId;

  private boolean enabled;

  static {
    instance   = null;
    nextId     = 1000L;

    final String[] _temp = new String[7];
    _temp[0] = "0";
    _temp[1] = "1";
    _temp[2] = "2";
    _temp[3] = "3";
    _temp[4] = "4";
    _temp[5] = "5";
    _temp[6] = "6";

    digitKeys = _temp;
  }

  /**
   * Creates a new instance of RequestCache
   */
  private RequestCache() {
    super();

    this.entries  = new Hashtable();
    this.enabled  = true;
  }

  /**
   * Gets the single instance
   *
   * @return the instance
   */
  public static synchronized RequestCache getInstance() {
    RequestCache _me;
    if ((RequestCache.instance == null)) {
      _me = new RequestCache();
      RequestCache.instance = _me;
    }
    return RequestCache.instance;
  }

  /**
   * Adds a new pending request to the cache
   *
   * @param request
   */
  public final synchronized void put(final PendingRequest request) {
    if (!this.enabled) {
      return;
    }
    this.entries.put(request.getRequestId(), request);
  }

  /**
   * Gets the next available id
   *
   * @return next id
   */
  public static synchronized String nextId() {
    return Long.toString(RequestCache.nextId++);
  }

  /**
   * Creates a pending request
   *
   * @return request
   */
  public final PendingRequest create() {
    PendingRequest _req;
    synchronized (this) {
      _req = new PendingRequest(RequestCache.nextId());
    }
    return _req;
  }

  /**
   * Take the pending request
   *
   * @param id id
   * @return request
   */
  public final PendingRequest take(final String id) {
    return this.remove(id);
  }

  /**
   * Removes the pending request
   *
   * @param id id
   * @return request
   */
  public final PendingRequest remove(final String id) {
    return (PendingRequest)this.entries.remove(id);
  }

  /**
   * Gets a pending request
   *
   * @param id id
   * @return request
   */
  public final PendingRequest get(final String id) {
    PendingRequest _req;
    _req = null;
    if ((id != null)) {
      _req = (PendingRequest)this.entries.get(id);
    }
    return _req;
  }

  /**
   * Sets a value indicating if cache is enabled
   *
   * @param enabled value
   */
  public final void setEnabled(final boolean enabled) {
    synchronized (this) {
      this.enabled = enabled;
    }
    if (!enabled) {
      Enumeration _enum;
      PendingRequest _request;
      _enum = this.entries.elements();
      while (_enum.hasMoreElements()) {
        _request = (PendingRequest)_enum.nextElement();
        _request.cancel();
      }
      this.entries.clear();
    }
  }

  /**
   * Removes digit keys from cache
   */
  public final void removeDigitKeys() {
    synchronized (this) {
      String _key;
      PendingRequest _request;
      _request = null;
      _key = null;
      int _i;
      _i = 0;
      while ((_i < RequestCache.digitKeys.length)) {
        {
          _key = RequestCache.digitKeys[_i];
          _request = (PendingRequest)this.entries.get(_key);
          if ((_request != null)) {
            _request.cancel();
            this.entries.remove(_key);
          }
        }
        _i++;
      }
    }
  }
}

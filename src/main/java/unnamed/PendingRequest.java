package unnamed;

/**
 * Pending Request
 */
public final class PendingRequest {

  /**
   * Request Id
   */
  private final String requestId;

  /**
   * Timeout
   */
  private long timeout;

  /**
   * Response
   */
  private Event response;

  /**
   * Handler
   */
  private ItemStyle handler;

  /**
   * cancelled
   */
  private boolean cancelled;

  /**
   * Creates a new instance of PendingRequest
   *
   * @param requestId requestId
   */
  public PendingRequest(final String requestId) {
    super();

    this.timeout   = 60000L;
    this.response  = null;
    this.handler   = null;
    this.cancelled = false;

    this.requestId = requestId;
    final long _time;
    _time = System.currentTimeMillis();
    RequestCache.getInstance().put(this);
  }

  /**
   * Gets the value of the requestId
   *
   * @return requestId
   */
  public final String getRequestId() {
    return this.requestId;
  }

  /**
   * Gets the value of the timeout
   *
   * @return timeout
   */
  public final long getTimeout() {
    return this.timeout;
  }

  /**
   * Sets the timeout
   *
   * @param timeout timeout
   */
  public final void setTimeout(final long timeout) {
    this.timeout = timeout;
  }

  /**
   * Gets the value of the response
   *
   * @return response
   */
  public final Event getResponse() {
    return this.response;
  }

  /**
   * Sets the response
   *
   * @param response response
   */
  public final void setResponse(final Event response) {
    this.response = response;
  }

  /**
   * Reset the request
   */
  public final void reset() {
    this.response  = null;
    this.cancelled = false;
    RequestCache.getInstance().put(this);
  }

  /**
   * Waits for response
   *
   * @param maxWait maxWait
   */
  public final void await(final long maxWait) throws InterruptedException {
    long _sum;
    _sum = maxWait;
    while (((!this.cancelled && (this.response == null)) && (_sum > 0L))) {
      long _get;
      _get = 1000L;
      if ((_get > _sum)) {
        _get = _sum;
      }
      synchronized (this) {
        this.wait(_get);
        _sum -= _get;
      }
    }
    RequestCache.getInstance().remove(this.requestId);
  }

  /**
   * Cancels the request
   */
  public final void cancel() {
    if (!this.cancelled) {
      this.cancelled = true;
      synchronized (this) {
        this.notifyAll();
      }
    }
  }
}

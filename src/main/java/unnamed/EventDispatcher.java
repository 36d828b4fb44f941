package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Event Dispatcher
 */
public final class EventDispatcher {

  /**
   * Singleton instance
   */
  private static EventDispatcher instance;

  /**
   * ResultListener
   */
  private final Vector listeners;

  static {
    instance = null;
  }

  /**
   * Creates a new instance of EventDispatcher
   */
  private EventDispatcher() {
    super();

    this.listeners  = new Vector();
  }

  /**
   * Gets the single instance
   *
   * @return the instance
   */
  public static synchronized EventDispatcher getInstance() {
    EventDispatcher _me;
    if ((EventDispatcher.instance == null)) {
      _me = new EventDispatcher();
      EventDispatcher.instance = _me;
    }
    return EventDispatcher.instance;
  }

  /**
   * Dispatches an event
   *
   * @param event event
   */
  public final void dispatch(final Event event) {
    if ((event != null)) {
      final Event _tmpEvent = event;
      Enumeration _enum;
      ResultListener _listener;
      _enum = this.listeners.elements();
      while (_enum.hasMoreElements()) {
        _listener = (ResultListener)_enum.nextElement();
        try {
          _listener.onEvent(_tmpEvent);
        } catch (Throwable _ex) {
        }

      }
    }
  }

  /**
   * Add Listener
   *
   * @param listener listener
   */
  public final void addListener(final ResultListener listener) {
    if (!this.listeners.contains(listener)) {
      this.listeners.addElement(listener);
    }
  }

  /**
   * Removes a listener
   *
   * @param listener listener
   */
  public final void removeListener(final ResultListener listener) {
    this.listeners.removeElement(listener);
  }
}

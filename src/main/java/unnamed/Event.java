package unnamed;

/**
 * Event
 */
public interface Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public abstract int getEventId();
}

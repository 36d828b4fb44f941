package unnamed;

/**
 * EventType18
 */
public final class EventType18 implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 18;
  }
}

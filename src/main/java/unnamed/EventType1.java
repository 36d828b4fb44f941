package unnamed;

/**
 * EventType1
 */
public final class EventType1 implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 1;
  }
}

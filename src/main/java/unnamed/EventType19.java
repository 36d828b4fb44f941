package unnamed;

/**
 * EventType19
 */
public final class EventType19 implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 19;
  }
}

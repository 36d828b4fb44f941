package unnamed;

/**
 * EventType21
 */
public final class EventType21 implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 21;
  }
}

package unnamed;

/**
 * EventType23
 */
public final class EventType23 extends Stanza2 {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 23;
  }
}

package unnamed;

/**
 * SaslResponseEvent
 */
public final class SaslResponseEvent implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 21;
  }
}

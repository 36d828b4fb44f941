package unnamed;

/**
 * SaslFailureEvent
 */
public final class SaslFailureEvent implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 18;
  }
}

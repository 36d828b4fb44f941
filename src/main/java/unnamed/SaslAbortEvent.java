package unnamed;

/**
 * SaslAbortEvent
 */
public final class SaslAbortEvent implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 19;
  }
}

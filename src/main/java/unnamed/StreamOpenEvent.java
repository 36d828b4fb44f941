package unnamed;

/**
 * StreamOpenEvent
 */
public final class StreamOpenEvent implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 1;
  }
}

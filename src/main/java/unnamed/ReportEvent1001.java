package unnamed;

/**
 * ReportEvent1001
 */
public final class ReportEvent1001 extends BaseEvent implements Event {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 1001;
  }
}

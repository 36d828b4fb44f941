package unnamed;

/**
 * SaslSuccessEvent
 */
public final class SaslSuccessEvent implements Event {

  /**
   * text
   */
  public String text;

  /**
   * Creates a new instance of SaslSuccessEvent
   */
  public SaslSuccessEvent() {
    super();

    this.text = null;
  }

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 17;
  }
}

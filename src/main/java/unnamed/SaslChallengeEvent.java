package unnamed;

/**
 * SaslChallengeEvent
 */
public final class SaslChallengeEvent implements Event {

  /**
   * text
   */
  public String text;

  /**
   * Creates a new instance of SaslChallengeEvent
   */
  public SaslChallengeEvent() {
    super();

    this.text = null;
  }

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 20;
  }
}

package unnamed;

/**
 * TextEvent20
 */
public final class TextEvent20 implements Event {

  /**
   * text
   */
  public String text;

  /**
   * Creates a new instance of TextEvent20
   */
  public TextEvent20() {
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

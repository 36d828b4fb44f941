package unnamed;

/**
 * TextEvent17
 */
public final class TextEvent17 implements Event {

  /**
   * text
   */
  public String text;

  /**
   * Creates a new instance of TextEvent17
   */
  public TextEvent17() {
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

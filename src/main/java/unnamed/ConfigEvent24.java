package unnamed;

/**
 * ConfigEvent24
 */
public final class ConfigEvent24 extends Stanza2 {

  /**
   * Gets the eventId
   *
   * @return value
   */
  public final int getEventId() {
    return 24;
  }

  /**
   * Ignores the host
   *
   * @param host value
   */
  public final void setHost(final String host) {
  }

  /**
   * Ignores the port
   *
   * @param port value
   */
  public final void setPort(final String port) {
  }

  /**
   * Ignores the path
   *
   * @param path path
   */
  public final void setPath(final String path) {
  }
}

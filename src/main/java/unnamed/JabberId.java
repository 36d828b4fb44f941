/*
 * Holds the three parts of a jabber id in public, mutable fields and turns them into text or
 * compares them by value. buildString alone assembles the address text; toFullString and format
 * only choose whether the resource is appended, while toString gives a labelled debug form. equals
 * and hashCode both cover domain, resource and username, so ids with the same parts match as hash
 * keys.
 */
package unnamed;

/**
 * Contains jabber id values
 */
public final class JabberId {

  /**
   * username
   */
  public String username;

  /**
   * domain
   */
  public String domain;

  /**
   * resource
   */
  public String resource;

  /**
   * Creates a new instance of JabberId
   */
  public JabberId() {
    super();

    this.username  = null;
    this.domain    = null;
    this.resource  = null;
  }

  /**
   * Gets the full jid string
   *
   * @return contains jid
   */
  public final String toFullString() {
    return this.buildString(true).toString();
  }

  /**
   * Formats the jid
   *
   * @param fullJid fullJid
   * @return contains jid
   */
  public final String format(final boolean fullJid) {
    return this.buildString(fullJid).toString();
  }

  /**
   * Builds string
   *
   * @param full full
   * @return result
   */
  private final StringBuffer buildString(final boolean full) {
    // Parts are appended only when non-null, and '@' only when both username and domain are
    // present. Example: username "a", domain "b", resource "c" gives "a@b/c" when full and "a@b"
    // otherwise; a null username with domain "b" gives just "b", and all parts null give an empty
    // string.
    StringBuffer _buff;
    _buff = new StringBuffer();
    if ((this.username != null)) {
      _buff.append(this.username);
    }
    if ((this.domain != null)) {
      if ((this.username != null)) {
        _buff.append('@');
      }
      _buff.append(this.domain);
    }
    if (((this.resource != null) && full)) {
      _buff.append('/');
      _buff.append(this.resource);
    }
    return _buff;
  }

  /**
   * Gets a string representation
   *
   * @return string
   */
  public final String toString() {
    StringBuffer _buff;
    _buff = new StringBuffer();
    _buff.append("Jid[username=");
    _buff.append(this.username);
    _buff.append(",domain=");
    _buff.append(this.domain);
    _buff.append(",resource=");
    _buff.append(this.resource);
    _buff.append(']');
    return _buff.toString();
  }

  /**
   * Gets the hash code
   *
   * @return code
   */
  public final int hashCode() {
    int _code;
    _code = 1;
    // Starts at 1 and folds in each part as 31 * code + part hash, a null part adding 0, so equal
    // ids get equal codes; changing a public field after the id is used as a hash key changes its
    // code.
    _code = ((31 * _code) + ((this.domain == null) ? 0 : this.domain.hashCode()));
    _code = ((31 * _code) + ((this.resource == null) ? 0 : this.resource.hashCode()));
    _code = ((31 * _code) + ((this.username == null) ? 0 : this.username.hashCode()));
    return _code;
  }

  /**
   * Checks equality
   *
   * @param obj obj
   * @return result
   */
  public final boolean equals(final Object obj) {
    boolean _eq;
    _eq = true;
    if ((this != obj)) {
      if ((obj == null)) {
        _eq = false;
      }
      else if ((this.getClass() != obj.getClass())) {
        _eq = false;
      }
      else {
        final JabberId _other;
        _other = (JabberId)obj;
        // A part matches only when both sides are null or both are equal strings; once one
        // differs, the _eq guards skip the later checks and false is returned.
        if ((this.domain == null)) {
          if ((_other.domain != null)) {
            _eq = false;
          }
        }
        else if (!this.domain.equals(_other.domain)) {
          _eq = false;
        }
        if ((_eq && (this.resource == null))) {
          if ((_other.resource != null)) {
            _eq = false;
          }
        }
        else if ((_eq && !this.resource.equals(_other.resource))) {
          _eq = false;
        }
        if ((_eq && (this.username == null))) {
          if ((_other.username != null)) {
            _eq = false;
          }
        }
        else if ((_eq && !this.username.equals(_other.username))) {
          _eq = false;
        }
      }
    }
    return _eq;
  }
}

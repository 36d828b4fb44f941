/*
 * Holds two feature flags, enabled and enabledWhenRoaming, both true until changed; the copy
 * constructor gives callers an independent snapshot of the pair.
 */
package unnamed;

public final class OmbSettings {

    public boolean enabled;
    boolean enabledWhenRoaming;

    public OmbSettings() {
        this.reset();
    }

     public OmbSettings(OmbSettings other) {
        this.enabled = other.enabled;
        this.enabledWhenRoaming = other.enabledWhenRoaming;
    }

    /**
     * Restores both flags to true; the no-argument constructor uses it, and so does loading when
     * no settings file exists.
     */
    void reset() {

        this.enabled = true;
        this.enabledWhenRoaming = true;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("OmbSettings[");
        buffer.append("enabled=").append(this.enabled).append(",");
        buffer.append("enabledWhenRoaming=").append(this.enabledWhenRoaming);
        buffer.append("]");
        return buffer.toString();
    }

}

package unnamed;

/**
 * Contains utility methods for reading fields from bebs.
 */
public final class FieldReader {
    /**
     * Reads a field, returns its primary value, or null if an empty string.
     */
    public static final String readPrimary(final String fieldName, final ConvBEBReader beb) {
        // Blank values, as judged by MiscUtils.isBlank, come back as null, so callers only need to
        // test one case.
        final String primary = beb.expectName(fieldName).asText();
        return (MiscUtils.isBlank(primary)) ? null : primary;
    }

    /**
     * Reads a field, returns its secondary value, or null if an empty string.
     */
    public static final String readSecondary(final String fieldName, final ConvBEBReader beb) {
        final String secondary = beb.expectName(fieldName).asString();
        return (MiscUtils.isBlank(secondary)) ? null : secondary;
    }
}

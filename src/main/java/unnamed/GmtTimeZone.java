package unnamed;

import java.util.TimeZone;

/**
 * A TimeZone class that is always on GMT.
 */
public final class GmtTimeZone extends TimeZone {
    /**
     * Returns 0 at all times.
     */
    public final int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        // The arguments are ignored, so the offset is 0 for every date and daylight saving never
        // applies.
        return 0;
    }

    /**
     * Returns 0, and only 0, at all times.
     */
    public final int getRawOffset() {
        return 0;
    }

    public final boolean useDaylightTime() {
        return false;
    }

    /**
     * Java SE's TimeZone asks for these two as well. The offset stays 0.
     */
    public final void setRawOffset(int offsetMillis) {
    }

    public final boolean inDaylightTime(java.util.Date date) {
        return false;
    }

    public final String getID() {
        // Fixed ID matching the zero offset.
        return "GMT";
    }
}

/*
 * Plain holder whose public entries Vector starts null until assigned.
 */
package unnamed;

import java.util.Vector;

public final class EntryList {
    /**
     * Contained entries.
     */
    public Vector entries = null;
}

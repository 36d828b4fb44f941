/*
 * Looks a key up in the public prefixes table through MiscUtils.
 */
package unnamed;

import java.util.Hashtable;

public class NamespaceMap {

    public final String resolve(final String ns) {
        return MiscUtils.getFromTable(ns, this.prefixes);
    }

    public Hashtable prefixes;
}

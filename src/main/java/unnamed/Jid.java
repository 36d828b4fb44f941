/*
 * Parses an address string of the form node@domain/resource into its three parts and validates
 * them, throwing IllegalArgumentException on any failure. Node and domain reject the reserved
 * characters and control characters, the resource rejects only control characters, and each part
 * as well as the whole address is capped at 255 characters. equals and hashCode treat node and
 * domain without regard to case but compare the resource exactly.
 */
package unnamed;

/*
        jid = [ node "@" ] domain [ "/" resource ]
*/

public final class Jid
{
    final String node;
    final String domain;
    public final String resource;

    /**
     * Splits at the first '/' and the first '@' before it. Example "user@host/res": '@' is at 4 and '/' at
     * 9, so node is "user", domain is substring(5, 9) = "host" and resource is "res".
     */
    public Jid(String jid) {
        if(jid == null)
            throw new IllegalArgumentException("JID not valid: JID cannot be null");

        final int si = jid.indexOf('/');
        final int fa = jid.indexOf('@');
        // An '@' after the first '/' is part of the resource: for "host/a@b", si is 4 and fa is 6,
        // so ai is -1, node is null, domain is "host" and resource is "a@b".
        final int ai = si != -1 && fa > si ? -1 : fa;
        // For "@host" node is the empty string, which validate then rejects; likewise "host/"
        // gives an empty resource that validate rejects.
        node = ai != -1 ? jid.substring(0, ai) : null;

        resource = si != -1 ? jid.substring(si + 1) : null; 

        final int di = ai != -1 ? ai + 1 : 0;
        final int dv = si != -1 ? si : jid.length();

        // Rejects an empty domain. For "a@/b", di is 2 and dv is 2, so it throws; an '@' after
        // the '/' belongs to the resource.
        if(di >= dv) {
            throw new IllegalArgumentException("Malformed JID: " + jid);
        }
        domain = jid.substring(di, dv);

        validate();
    }

    /**
     * toString rebuilds the exact input from the three substrings and their separators, so the 255
     * limit applies to the whole address, and node, domain and resource are also limited one by
     * one.
     */
    private void validate() {
        if (toString().length() > 255)
            throw new IllegalArgumentException("JID too long (255 max)");

        if (node != null) {
            if (node.length() == 0)
                throw new IllegalArgumentException("JID not valid (node empty)");

            if (node.length() > 255)
                throw new IllegalArgumentException("JID not valid (node too long).");

            if (!hasNoReservedChars(node))
                throw new IllegalArgumentException("JID not valid (node contains illegal characters).");
        }

        if (domain == null || domain.length() == 0)
            throw new IllegalArgumentException("JID not valid (domain empty).");

        if (domain.length() > 255)
            throw new IllegalArgumentException("JID not valid (domain too long).");

        if (!hasNoReservedChars(domain))
            throw new IllegalArgumentException("JID not valid (domain contains illegal characters).");

        if (resource != null) {
            if (resource.length() == 0)
                throw new IllegalArgumentException("JID not valid (resource empty)");

            if (resource.length() > 255)
                throw new IllegalArgumentException("JID not valid (resource too long).");

            if (!hasNoControlChars(resource))
                throw new IllegalArgumentException("JID not valid (resource contains illegal characters).");
        }
    }

    private static boolean hasNoReservedChars(final String s) {
        // Besides control characters, node and domain may not contain the space, the other listed
        // code points, or any of " & ' / : < > @.
        final int[] r = {' ', 0xA0, 0x1680, 0x2000, 0x2001, 0x2002, 0x2003, 0x2004, 0x2005, 0x2006, 0x2007, 0x2008, 0x2009, 0x200A, 0x200B, 0x202F, 0x205F, 0x3000, '\"', '&', '\'', '/', ':', '<', '>', '@'};
        for (int i = 0; i < r.length; i++) {
            if (s.indexOf(r[i]) != -1)
                return false;
        }

        return hasNoControlChars(s);
    }

    private static boolean hasNoControlChars(final String s) {
        final int ls = s.length();
        for( int ix =0; ix < ls; ix++ )
        {
            final char ch = s.charAt(ix);
            // Rejects the range 0x00 to 0x1F and the range 0x7F to 0x9F, which covers DEL and the
            // C1 controls.
            if( ch <= 0x1F || (ch >= 0x7F && ch <= 0x9F ) )
            {
                return false;
            }
        }
        return true;
    }

    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        if (node != null)
            sb.append(node).append('@');

        sb.append(domain);

        if (resource != null)
            sb.append('/').append(resource);

        return sb.toString();
    }

    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Jid other = (Jid) o;

        if (!RecordReader.stringsEqualIgnoreCase(other.domain, domain)) {
            return false;
        }
        if (!RecordReader.stringsEqualIgnoreCase(other.node, node)) {
            return false;
        }
        if (!RecordReader.objectsEqual(other.resource, resource)) {
            return false;
        }
        return true;
    }

    /**
     * Lowercasing domain and node gives JIDs that differ only in the case of those parts the same
     * hash, in line with equals; the resource keeps its case.
     */
    public final int hashCode() {
        int result = 1;
        result = 31 * result + (domain != null ? domain.toLowerCase().hashCode() : 0);
        result = 31 * result + (node != null ? node.toLowerCase().hashCode() : 0);
        result = 31 * result + (resource != null ? resource.hashCode() : 0);
        return result;
    }
}

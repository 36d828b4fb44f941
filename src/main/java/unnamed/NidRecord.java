/*
 * Holds one stored NID with its domain, account, application and a creation sequence number, built
 * either from values or from the stream written by the store.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class NidRecord {
    final String domain;

    final int accountId;

    final String application;

    final String nid;

    final int created;

    NidRecord(String param0,
            int param1,
            String param2,
            String param3,
            int param4) {
        domain = param0.intern();
        accountId = param1;
        application = param2.intern();
        nid = param3;
        created = param4;
    }

    NidRecord(DataInputStream param0) throws IOException {
        // Old records begin with the domain; newer ones with an empty string and a format version.
        String dom = param0.readUTF().intern();
        // The store writes a short 0 before a short 1. Read here, the 0 is an empty UTF string and
        // the 1 becomes the version, so those records take the second branch.
        int version = 0;

        if (dom.length() == 0) {
            version = param0.readShort() & 65535;
        }
        if (version == 0) {
            domain = dom;
            // Version 0 records hold the account as text, which is converted here with
            // SessionManager.hashOf.
            accountId = SessionManager.hashOf(param0.readUTF());
        } else {
            domain = param0.readUTF().intern();
            accountId = param0.readInt();
        }
        application = param0.readUTF().intern();
        nid = param0.readUTF();
        created = param0.readInt();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("NIDData[");
        sb.append("domain=").append(domain).append(", ");
        sb.append("accountId=").append(accountId).append(", ");
        sb.append("application=").append(application).append(", ");
        sb.append("created=").append(created).append(", ");
        sb.append("nid=").append(nid);
        sb.append("]");
        return sb.toString();
    }

}

/*
 * Keeps a persistent list of NIDs, one per domain, account and application, saved to nids.dat
 * under the base path while holding the entries lock. It is a lazily created singleton that
 * listens for account removals and push registrations: removing an account deletes its records,
 * and a new registration can make a record eligible for pruning. Lookups and writes use the
 * current connection's domain and account. Each change is followed by prune and save, and load
 * removes an unreadable file at start.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class NidStore implements
        ActionItem,
        PushRegistrationListener,
        AccountListener {

    private Vector entries = new Vector();

    private int nextSeq = 0;

    public static NidStore getInstance() {
        synchronized (NidStore.class) {
            // dispose leaves instance set, so later calls still return the old store but never
            // create a new one.
            if (!disposed && instance == null) {
                instance = new NidStore();
            }
            return instance;
        }
    }

    public static void dispose() {
        synchronized (NidStore.class) {
            disposed = true;

            if (instance != null) {
                final NidStore store = instance;

                AppLauncher.getInstance().removeTask(store);
                OmbServer.getInstance().getManager().removeListener(store);
                final SessionManager mgr = SessionManager.getInstance();

                if (mgr != null) {
                    mgr.removeListener(store);
                }
            }
        }
    }
    private static NidStore instance;
    private static boolean disposed = false;

    private NidStore() {
        // Records are loaded before the store registers as an account listener.
        load();
        SessionManager.getInstance().addListener(this);
        AppLauncher.getInstance().addTask(this);
    }

    public final String getNid(String param0) {
        // Throws IllegalStateException if no active account is known; a null active session makes
        // getDomain throw NullPointerException.
        final ServerConfig domain = activeSession();
        final Account acct = activeAccount();

        synchronized (entries) {
            String n = null;
            final int idx = indexOfRecord(domain.getDomain(), acct.getAccountId(), param0, false);
            final NidRecord rec = idx == -1 ? null : (NidRecord) entries.elementAt(idx);

            if (rec != null) {
                n = rec.nid;
            }

            return n;
        }
    }

    public final boolean hasNid(String param0) {
        synchronized (entries) {
            // Matches the application alone, so a record for any account or domain counts.
            return indexOfRecord(null, 0, param0, true) != -1;
        }
    }

    private int indexOfRecord(String param0,
            int param1,
            String param2,
            boolean param3) {
        for (int i = 0; i < entries.size(); i++) {
            NidRecord rec = (NidRecord) entries.elementAt(i);
            boolean match;

            // param3 selects an application-only match; otherwise all three keys must match. The
            // first match is returned, or -1 if there is none.
            if (param3) {
                match = RecordReader.objectsEqual(param2, rec.application);
            } else {
                match = RecordReader.objectsEqual(param2, rec.application)
                        && param1 == rec.accountId
                        && RecordReader.objectsEqual(param0, rec.domain);
            }

            if (match) {
                return i;
            }
        }

        return -1;
    }

    public final void putNid(String param0, String param1) {
        final ServerConfig domain = activeSession();

        // The account id here comes from the connection controller, not from activeAccount, and
        // must exist.
        Integer acctId = ConnectionController.getInstance().getAccountId();

        if (acctId == null) {
            throw new IllegalStateException("Not connected");
        }
        synchronized (entries) {
            final int idx = indexOfRecord(domain.getDomain(), acctId.intValue(), param0, false);
            // created takes nextSeq and then increments it, so newer records get larger values. A
            // replaced record is removed and the new one is appended at the end.
            NidRecord data = new NidRecord(
                    domain.getDomain().intern(),
                    acctId.intValue(),
                    param0,
                    param1,
                    nextSeq++);

            if (idx >= 0) {
                entries.removeElementAt(idx);
            }
            entries.addElement(data);
            // prune removes at most one record, which is enough here because each put adds at most
            // one.
            prune();
            save();
        }
    }

    public final void onAccountAdded(Account param0) {
    }

    public final void onAccountChanged(Account param0, Account param1) {
    }

    public final void onAccountRemoved(Account acct) {
        synchronized (entries) {
            int i = 0;
            boolean removed = false;

            // The index advances only when a record is kept, since a removal shifts the next
            // record into slot i.
            while (i < entries.size()) {
                NidRecord rec = (NidRecord) entries.elementAt(i);

                if (rec.accountId == acct.getAccountId()) {
                    entries.removeElementAt(i);
                    removed = true;
                } else {
                    i++;
                }
            }
            // When records were removed, short-circuit evaluation skips prune.
            if (removed || prune()) {
                save();
            }
        }
    }

    public final void onRefresh() {
    }

    public final void onRegistered(PushRegistration param0) {
        synchronized (entries) {
            if (prune()) {
                save();
            }
        }
    }

    public final void onUnregistered(PushRegistration param0) {
    }

    public final void onUpdated(PushRegistration param0) {
    }

    public final void activate() {
        AppLauncher.getInstance().removeTask(this);
        OmbServer.getInstance().getManager().addListener(this);
    }

    // Above 100 records, drops one: registered applications of other accounts and
    // domains score highest, ties go to the oldest record.
    private boolean prune() {
        if (entries.size() <= 100) {
            return false;
        }
        final ServerConfig domain = activeSession();

        if (domain == null) {
            return false;
        }
        final OmbPushManager ombManager = OmbServer.getInstance().getManager();
        final Account active = activeAccount();
        int bestScore = 0;
        int bestIdx = -1;
        NidRecord bestRec = null;
        int size = entries.size();

        for (int i = 0; i < size; i++) {
            NidRecord rec = (NidRecord) entries.elementAt(i);
            int score = 0;

            if (ombManager.findEntry(rec.application) != null) {
                // Only records whose application has a push entry can be dropped. For example,
                // another account in another domain scores 16+8+4 = 28, the same account in
                // another domain scores 20, and a record matching both scores 16.
                score = score + 16;

                if (rec.accountId != active.getAccountId()) {
                    score = score + 8;
                }
                if (!RecordReader.objectsEqual(domain.getDomain(), rec.domain)) {
                    score = score + 4;
                }
                // The first candidate always beats the initial score of 0, so bestRec is set
                // before any tie compares created.
                if (score > bestScore || score == bestScore && rec.created < bestRec.created) {
                    bestRec = rec;
                    bestScore = score;
                    bestIdx = i;
                }
            }
        }

        if (bestIdx >= 0) {
            entries.removeElementAt(bestIdx);
            return true;
        }
        return false;
    }

    private static ServerConfig activeSession() {
        ConnectionController ctrl = ConnectionController.getInstance();
        ServerConfig cfg = null;
        // Any missing link in the controller chain yields null.
        RequestSender ctrl2 = ctrl.getController();

        if (ctrl2 != null) {
            ConnectionConfig cfg2 = ctrl2.getConnectionConfig();

            if (cfg2 != null) {
                cfg = cfg2.getClientInfo();
            }
        }
        return cfg;
    }

    private static Account activeAccount() {
        ConnectionController cc = ConnectionController.getInstance();
        Account local = cc.getAccount();

        // Falls back to the session manager's active entry when the controller has no account.
        if (local == null) {
            SessionManager sm = SessionManager.getInstance();
            local = sm.getActiveEntry();
        }
        if (local == null) {
            throw new IllegalStateException("Active account not known");
        }
        return local;
    }

    private void load() {
        FileConnection f = null;
        DataInputStream din = null;
        boolean corrupt = false;

        try {
            f = FileUtil.openReadWrite(storagePath());
            // With no file, the list stays empty and nextSeq stays 0.
            entries.removeAllElements();

            if (f.exists()) {
                din = new DataInputStream(new PrefetchInputStream(f.openInputStream(), 256));
                // Layout: nextSeq, the record count, then the records in the form NidRecord reads
                // them.
                nextSeq = din.readInt();
                int count = din.readInt();

                while (count-- > 0) {
                    entries.addElement(new NidRecord(din));
                }
            }

            // Only one record is pruned, even if the file held more than 101.
            if (prune()) {
                save();
            }
        } catch (Exception e) {
            // Any failure deletes the file after the streams close; records read before the
            // failure stay in memory.
            corrupt = true;
        } finally {
            FileUtil.closeQuietly(din);
            FileUtil.closeQuietly(f);
        }

        if (corrupt) {
            FileUtil.deleteFile(storagePath());
        }
    }

    private void save() {
        SafeFileWriter w = null;

        try {
            w = new SafeFileWriter(storagePath());

            final DataOutputStream dout = w.openDataOutputStream(256);
            dout.writeInt(nextSeq);
            dout.writeInt(entries.size());

            for (int i = 0; i < entries.size(); i++) {
                final NidRecord rec = (NidRecord) entries.elementAt(i);

                // In NidRecord the zero short reads back as an empty string and the one as format
                // version 1.
                dout.writeShort(0);
                dout.writeShort(1);
                dout.writeUTF(rec.domain);
                dout.writeInt(rec.accountId);
                dout.writeUTF(rec.application);
                dout.writeUTF(rec.nid);
                dout.writeInt(rec.created);
            }

            // commit runs only after every record is written; a failure is swallowed.
            w.commit();
        } catch (Exception e) {
        } finally {
            SafeFileWriter.closeQuietly(w);
        }
    }

    private static String storagePath() {
        return FileUtil.basePath + "nids.dat";
    }

}

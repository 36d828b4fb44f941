/*
 * Callbacks from OmbAuthenticator. onSyncStart and onSyncEnd bracket a full sync, the record calls
 * report each registration's outcome, and onAuthFailure reports a failed client certificate check.
 */
package unnamed;

public interface SyncListener
{

    public abstract void onSyncStart();

    public abstract void onSyncEnd();

    public abstract void onRecordSynced(PushRegistration registration);

    public abstract void onRecordFailed(PushRegistration registration);

    public abstract void onAuthFailure();
}

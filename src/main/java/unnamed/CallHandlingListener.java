/*
 * Callback for call-status changes and VmbxInfo events from CallHandlingConnection.
 */
package unnamed;

public interface CallHandlingListener
{

    public abstract void onCallStatus(int status);

    public abstract void onVmbxInfo();
}

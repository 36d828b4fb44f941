/*
 * Callbacks that PhoneStatusService calls with the decoded values when the network, SIM or wifi
 * status changes.
 */
package unnamed;

public interface PhoneStatusListener
{

    public abstract void onNetworkStatusChanged(String s, String s1);

    public abstract void onSimStatusChanged(String s, String s1);

    public abstract void onWifiStatusChanged(boolean flag);
}

/*
 * Battery value type built by PhoneStatusService; the constructor keeps neither argument.
 */
package unnamed;

public final class BatteryStatus
{

    public BatteryStatus(int i, boolean flag)
    {
    }
}

/*
 * Launches a MIDlet from a given suite unless it is already running, and swallows every failure.
 * Unless force is set, the running apps are matched on id and vendor, and for a nonzero midletId
 * the suite's running MIDlets are also checked for that id. Only a suite found in the registry is
 * launched.
 */
package unnamed;

import com.nokia.mid.appl.loco.LoCoMidlet;
import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.s40.bg.BGUtils;

public final class LaunchTask implements Runnable
{
    private final boolean force;
    private final String suiteId;
    private final String suiteVendor;
    private final int midletId;

    public LaunchTask(final LoCoMidlet loCoMidlet, final boolean force, final String suiteId, final String suiteVendor, final int midletId)
    {
        this.force = force;
        this.suiteId = suiteId;
        this.suiteVendor = suiteVendor;
        this.midletId = midletId;
    }

    public final void run()
    {
        CameraService service = null;
        boolean running;

        try
        {
            running = false;
            if (!this.force)
            {
                // The service is opened only on this path; finally closes it however the method
                // exits.
                final RunningApp[] runningApps = (service = CameraService.create()).getRunningApps();
                for (int i = 0; i < runningApps.length; ++i)
                {
                    if (runningApps[i].appId.equalsIgnoreCase(this.suiteId) && runningApps[i].appName.equalsIgnoreCase(this.suiteVendor))
                    {
                        // The first matching app ends the scan; with midletId 0 any running
                        // instance of the suite counts.
                        if (this.midletId != 0)
                        {
                            final int[] runningMIDlets = BGUtils.getRunningMIDlets(this.suiteVendor, this.suiteId);
                            int j = 0;
                            while (j < runningMIDlets.length)
                            {
                                if (runningMIDlets[j] == this.midletId)
                                {
                                    running = true;
                                    break;
                                }
                                else
                                {
                                    ++j;
                                }
                            }
                            // running stays false when the suite runs but this MIDlet does not, so
                            // the MIDlet is launched.
                            break;
                        }
                        running = true;
                        break;
                    }
                }
            }
            final MIDletSuite findMIDletSuite;
            // With force set, running stays false, so the suite is launched without any check.
            if (!running && (findMIDletSuite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(this.suiteVendor, this.suiteId)) != null)
            {
                Launcher.getLauncher().launchMIDlet(findMIDletSuite.getMIDletId(), this.midletId, null, null);
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (service != null)
            {
                service.close();
            }

        }
    }
}

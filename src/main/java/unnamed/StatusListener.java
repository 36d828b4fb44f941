package unnamed;

/**
 * Receives application life-cycle events (Launched, SwitchedToForeground, Exited,
 * SwitchedToBackground, Installed, Uninstalled, Unavailable) from CameraService.
 */
public interface StatusListener
{

    public abstract void onSuiteEvent(String event, ApplicationData app);
}

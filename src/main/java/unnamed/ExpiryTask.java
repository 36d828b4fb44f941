/*
 * Timer task that runs when a pending handler's wait expires. It records the handler's app id as
 * retired, removes the id's pending entry, and clears the handler's nid through the
 * PendingTaskManager accessors.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

final class ExpiryTask extends TimerTask
{

    private ExpiryTask(PendingTaskManager manager, ProtocolHandler handler, byte marker)
    {
        owner = manager;
        request = handler;
    }

    public final void run()
    {
        // Exceptions are swallowed, because an exception escaping a TimerTask would end the
        // java.util.Timer thread.
        try
        {
            // The id is retired before its entry is removed, so clearRetired can report it once
            // this task has run.
            Vector retired = PendingTaskManager.getRetired(owner);
            retired.addElement(request.getAppId());
            PendingTaskManager.cancelTaskByName(owner, request.getAppId());
            PendingTaskManager.finishRequest(owner, request);
        }
        catch(Exception exception) { }
    }

    private final PendingTaskManager owner;
    private ProtocolHandler request;

    ExpiryTask(PendingTaskManager manager, ProtocolHandler handler)
    {
        this(manager, handler, (byte)0);
    }
}

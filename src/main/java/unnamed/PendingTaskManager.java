/*
 * Tracks, per app id, a handler waiting for an answer, with a 60-second expiry. register adds an
 * ExpiryTask, schedule starts its timer and cancel removes it. When an expiry fires, the id moves
 * into retiredNames, which clearRetired consumes. A single Timer is created on demand and
 * cancelled once no tasks remain.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class PendingTaskManager
{

    public static synchronized PendingTaskManager getInstance()
    {
        if(instance == null)
            instance = new PendingTaskManager();
        return instance;
    }

    private PendingTaskManager()
    {
        pendingTasks = new Hashtable();
        retiredNames = new Vector();
        timer = null;
    }

    /**
     * Removes the id from the retired list and returns true only if it was there, so each
     * retirement is reported once.
     */
    public final synchronized boolean clearRetired(String name)
    {
        int index = retiredNames.indexOf(name);
        if(index != -1)
        {
            retiredNames.removeElementAt(index);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns false for an id that is already pending and keeps the existing task. Otherwise it
     * forgets any earlier retirement of the id before adding the new task.
     */
    public final synchronized boolean register(ProtocolHandler handler)
    {
        String name = handler.getAppId();
        if(pendingTasks.containsKey(name))
        {
            return false;
        } else
        {
            retiredNames.removeElement(name);
            pendingTasks.put(name, new ExpiryTask(this, handler));
            return true;
        }
    }

    /**
     * Unknown ids are ignored. A TimerTask can be scheduled only once, so a second call for the
     * same pending id makes Timer throw IllegalStateException.
     */
    public final synchronized void schedule(String name)
    {
        ExpiryTask task = (ExpiryTask)pendingTasks.get(name);
        if(task != null)
        {
            if(timer == null)
                timer = new Timer();
            timer.schedule(task, 60000L);
        }
    }

    public final synchronized boolean cancel(String name)
    {
        return cancelTask(name);
    }

    private synchronized boolean cancelTask(String name)
    {
        ExpiryTask task = (ExpiryTask)pendingTasks.get(name);
        if(task != null)
        {
            task.cancel();
            pendingTasks.remove(name);
            // When the map empties, the timer thread stops. The next schedule call creates a new
            // Timer, because a cancelled Timer accepts no new tasks.
            if(pendingTasks.size() == 0 && timer != null)
            {
                timer.cancel();
                timer = null;
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the live vector, so ExpiryTask's additions change the manager's own list.
     */
    static Vector getRetired(PendingTaskManager manager)
    {
        return manager.retiredNames;
    }

    static boolean cancelTaskByName(PendingTaskManager manager, String name)
    {
        return manager.cancelTask(name);
    }

    static void finishRequest(PendingTaskManager manager, ProtocolHandler handler)
    {
        handler.clearNid();
    }

    private final Hashtable pendingTasks;
    private final Vector retiredNames;
    private static PendingTaskManager instance;
    private Timer timer;
}

/*
 * Starts and stops the application's services as one process-wide instance tied to the midlet.
 * start2 creates the instance and runs it on a new thread, which creates the services in a fixed
 * order and then activates the tasks queued so far. state moves from 0 (created) to 1 (starting)
 * to 2 (started), and to 3 once stopServices runs. scheduleShutdown leads through ShutdownTask to
 * shutdown, which tears the services down and empties the task list.
 */
package unnamed;

import com.nokia.mid.appl.loco.LoCoMidlet;

public final class AppLauncher
    implements Runnable
{

    /**
     * Replaces any earlier instance; getInstance returns null until this method has run.
     */
    public static void start2(LoCoMidlet midlet)
    {
        instance = new AppLauncher(midlet);
        (new Thread(instance)).start();
    }

    public static AppLauncher getInstance()
    {
        return instance;
    }

    public final void scheduleShutdown()
    {
        (new Thread(new ShutdownTask(this))).start();
    }

    public static synchronized void shutdown()
    {
        if(instance != null)
            instance.stopServices();
    }

    private AppLauncher(LoCoMidlet midlet)
    {
        state = 0;
        config = null;
        core = null;
        tasks = new NodeList();
        this.midlet = midlet;
    }

    public final boolean isRunning()
    {
        // True only while run is starting services, between state 1 and state 2; once startup
        // finishes this returns false again.
        return state == 1;
    }

    public final void addTask(ActionItem task)
    {
        // The list lock makes the contains check and the add one step, so two threads cannot add
        // the same task twice.
        synchronized(tasks)
        {
            if(!tasks.contains(task))
                tasks.add(task);
        }
    }

    public final void removeTask(ActionItem task)
    {
        tasks.remove(task);
    }

    /**
     * Skips core if run has not created it.
     */
    private synchronized void stopServices()
    {
        state = 3;
        LanguageHandler.destroy();
        if(core != null)
        {
            core.stop();
            midlet.removeTask(core);
        }
        OmbServer.stop2();
        NidStore.dispose();
        SessionManager.shutdown();
        ConnectionController.destroyInstance();
        tasks.clear();
    }

    public final void run()
    {
        // A failure anywhere stops startup at that step, leaves state at 1 and is swallowed, so no
        // queued task is activated.
        try
        {
            state = 1;
            String info[] = getConfig();
            String name = info[0];
            String version = info[1];
            String platform = "Series 40";
            XmppConstants.bindUrl = name;
            XmppConstants.host = version;
            XmppConstants.hostAddress = platform;
            // The singletons are created in this order, and the connection controller is handed to
            // the midlet before the servers start.
            SettingsManager2.createInstance();
            LanguageHandler.create();
            ConnectionController.createInstance();
            midlet.addTask(ConnectionController.getInstance());
            OmbPushManager.getInstance();
            SessionManager.getInstance();
            ServerConfigManager.getInstance();
            NidStore.getInstance();
            OmbServer.start4(midlet);
            core = new UpdateChecker(midlet);
            core.start();
            midlet.addTask(core);
            // Only tasks already in the list at this point are activated; a task added afterwards
            // is stored but not activated by this method.
            state = 2;
            ActionItem task;
            for(NodeIterator iterator = tasks.iterator(); (task = (ActionItem)iterator.next()) != null;)
                task.activate();

        }
        catch(Exception exception) { }
    }

    public final synchronized String[] getConfig()
    {
        // The lookup and the version parse run once. The lock keeps two callers from both doing
        // them, and configKeys stays null until this first runs.
        if(config == null)
        {
            config = MidletInfo.getAppNameAndVersion(midlet);
            configKeys = MidletInfo.parseVersion(config[1]);
        }
        return config;
    }

    public final String getConfigEntry()
    {
        return getConfig()[1];
    }

    public final int[] getConfigKeys()
    {
        return configKeys;
    }

    /**
     * Accessor that ShutdownTask uses to reach the midlet.
     */
    static LoCoMidlet getMidlet(AppLauncher launcher)
    {
        return launcher.midlet;
    }

    private static AppLauncher instance;
    private LoCoMidlet midlet;
    private NodeList tasks;
    private int state;
    private String config[];
    private int configKeys[];
    private UpdateChecker core;
}

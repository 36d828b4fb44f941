/*
 * Single listener for changes to the language setting. On each change it reloads strings and
 * device info and re-registers the server's listeners. create subscribes the handler while
 * building it, and destroy unsubscribes it but keeps the instance.
 */
package unnamed;

public final class LanguageHandler
    implements LanguageListener
{

    public static synchronized void create()
    {
        instance = new LanguageHandler();
    }

    public static synchronized void destroy()
    {
        if(instance != null)
        {
            LanguageHandler handler = instance;
            SettingsManager.getInstance().removeLanguageListener(handler);
        }
    }

    private LanguageHandler()
    {
        try
        {
            // Registers this object as a language listener. The returned language text is ignored,
            // and any failure leaves the handler unsubscribed.
            SettingsManager.getInstance().getLanguage(this);
        }
        catch(Exception exception) { }
    }

    public final void onLanguageChanged()
    {
        Strings.load();
        DeviceInfoFeature.getInstance().loadDeviceInfo();
        OmbServer.getInstance().registerListeners();
    }

    private static LanguageHandler instance;
}

/*
 * Single hub that passes device setting changes from SettingsStore2 to listeners, grouped by
 * setting key: language, power_saving or cellular_radio_mode. The first listener of a key
 * subscribes this manager at the store. Removing the last listener of all keys closes the store.
 * Changes arrive through onSubscriptionChanged and go to each listener of that key, cast to the
 * matching listener interface.
 */
package unnamed;

import java.util.Hashtable;

public final class SettingsManager
    implements SubscriptionListener
{

    public static synchronized SettingsManager getInstance()
    {
        if(instance == null)
            instance = new SettingsManager();
        return instance;
    }

    private SettingsManager()
    {
        listeners = new Hashtable();
    }

    /**
     * Registers the listener and returns the current state, which is true only when the first
     * value equals "Enabled", ignoring case.
     */
    public final boolean isCellularRadioEnabled(RadioModeListener listener)
    {
        return isEnabled(registerListener("cellular_radio_mode", listener));
    }

    public final void removeCellularRadioListener(RadioModeListener listener)
    {
        unregisterListener("cellular_radio_mode", listener);
    }

    public final String getLanguage(LanguageListener listener)
    {
        String values[] = registerListener("language", listener);
        return TextUtils2.joinWithChar(values, '_');
    }

    public final void removeLanguageListener(LanguageListener listener)
    {
        unregisterListener("language", listener);
    }

    public final String getPowerSaving(PowerSavingListener listener)
    {
        String values[] = registerListener("power_saving", listener);
        // Only the first value of the setting is returned.
        return values[0];
    }

    public final void removePowerSavingListener(PowerSavingListener listener)
    {
        unregisterListener("power_saving", listener);
    }

    private String[] registerListener(String key, Object listener)
    {
        // Registration and removal share the table lock, so the store is opened and closed without
        // overlapping.
        synchronized(listeners)
        {
            NodeList subscribers = (NodeList)listeners.get(key);
            if(subscribers == null)
            {
                subscribers = new NodeList();
                listeners.put(key, subscribers);
            }
            // The store is fetched on first use, and again after a close has cleared it.
            if(store == null)
                store = SettingsStore2.getInstance();
            // A listener already registered is not added a second time, but the current values are
            // still returned.
            if(!subscribers.contains(listener))
            {
                subscribers.add(listener);
                // The first listener of a key subscribes at the store
                if(subscribers.size() == 1)
                    store.register(key, this);
            }
            return store.getValues(key);
        }
    }

    private void unregisterListener(String key, Object listener)
    {
        synchronized(listeners)
        {
            NodeList subscribers = (NodeList)listeners.get(key);
            if(subscribers == null)
                return;
            subscribers.remove(listener);
            if(subscribers.size() == 0)
                listeners.remove(key);
            // The store closes only when no key has listeners left.
            if(listeners.size() == 0 && store != null)
            {
                store.close();
                store = null;
            }
        }
    }

    public final void onSubscriptionChanged(String key, String values[])
    {
        NodeList subscribers = (NodeList)listeners.get(key);
        if(subscribers == null)
            return;
        NodeIterator iterator = subscribers.iterator();
        Object subscriber;
        // Exceptions from one listener, including a failed cast, are swallowed so the remaining
        // listeners are still notified.
        while((subscriber = iterator.next()) != null) 
            try
            {
                if("language".equalsIgnoreCase(key))
                {
                    LanguageListener language = (LanguageListener)subscriber;
                    TextUtils2.joinWithChar(values, '_');
                    language.onLanguageChanged();
                } else
                if("power_saving".equalsIgnoreCase(key))
                {
                    ((PowerSavingListener)subscriber).onPowerSavingChanged(values[0]);
                } else
                if("cellular_radio_mode".equalsIgnoreCase(key))
                {
                    boolean enabled = isEnabled(values);
                    ((RadioModeListener)subscriber).onRadioModeChanged(enabled);
                }
            }
            catch(Exception exception) { }
    }

    private static boolean isEnabled(String values[])
    {
        // Only the first value counts, so an empty array throws ArrayIndexOutOfBoundsException.
        return "Enabled".equalsIgnoreCase(values[0]);
    }

    private static SettingsManager instance;
    private SettingsStore2 store;
    private Hashtable listeners;
}

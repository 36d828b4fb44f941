/*
 * Queries and subscribes to phone status over a codec connection. Each query sends a Query event
 * with a subscriptions struct naming one status and a mode (CurrentStateOnly, Enable or Disable),
 * checks for an OK status, and reads the current value from the reply list. Enabling stores a
 * listener in this instance. Later ChangeNotify messages reach handleMessage, which decodes each
 * item in the list and calls the matching listener if one is set. From protocol 1.4 on, several
 * items carry extra fields.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public final class PhoneStatusService extends CodecServiceConnection
{

    /**
     * Creates and opens a fresh connection on each call. Listeners are held per instance, so
     * subscribing and closing must use the same object.
     */
    public static PhoneStatusService getInstance()
        throws IOException
    {
        PhoneStatusService phonestatusservice;
        (phonestatusservice = new PhoneStatusService()).open();
        return phonestatusservice;
    }

    private PhoneStatusService()
    {
        // The version pattern accepts 1.0 to 1.4, and the protocolVersionNumber checks below
        // decide which optional fields are read.
        super("localmsg://nokia.phone-status", "1.[0-4]", EVENT_NAMES);
        clearListeners();
    }

    /**
     * Drops every listener after the connection is closed.
     */
    public final void close()
    {
        super.close();
        clearListeners();
    }

    private void clearListeners()
    {
        batteryListener = null;
        signalListener = null;
        networkStatusListener = null;
        simStatusListener = null;
        cellIdListener = null;
        wifiSignalListener = null;
        wifiStatusListener = null;
        umaSignalListener = null;
        umaStatusListener = null;
        networkTypeListener = null;
        usbListener = null;
        bluetoothListener = null;
        bluetoothPairingListener = null;
        networkInfoListener = null;
    }

    /**
     * Decodes a ChangeNotify message: event name, status, then a list whose items are named
     * structs. Each item's fields must be read in full, even those no listener uses, so that the
     * decoder lands on the item end. Some items gain fields at version 1.4.
     */
    protected final void handleMessage(byte data[])
    {
        try
        {
            DataDecoder datadecoder = new DataDecoder("Conv-BEB", data, 0, data.length);
            datadecoder.getStart((byte)14);
            String s = datadecoder.getString((byte)13);
            String s1 = datadecoder.getString((byte)10);
            // Any other event name or a non-OK status rejects the whole message with an
            // IOException, rethrown unchecked because the method declares none.
            if(!s.equalsIgnoreCase("ChangeNotify") || !s1.equalsIgnoreCase("OK"))
                throw new IOException("Wrong method or status!");
            datadecoder.getStart((byte)15);
            // Every list item in the message is processed in turn.
            while(datadecoder.listHasMoreItems())
            {
                // The item name is taken before its struct is opened, and it selects how the
                // struct is parsed.
                String name = datadecoder.getName();
                datadecoder.getStart((byte)14);
                if(name.equalsIgnoreCase("battery"))
                {
                    long l = datadecoder.getInteger((byte)2);
                    boolean flag = datadecoder.getBoolean();
                    new BatteryStatus((int)l, flag);
                } else
                if(name.equalsIgnoreCase("signal_str"))
                {
                    // Signal strength is read only to advance the decoder; from 1.4 a second
                    // integer follows.
                    datadecoder.getInteger((byte)2);
                    if(protocolVersionNumber >= 1.4)
                        datadecoder.getInteger((byte)2);
                } else
                if(name.equalsIgnoreCase("network_status"))
                {
                    String s2 = datadecoder.getString((byte)10);
                    // s1, which held the status, is reused for the optional second value and stays
                    // empty below 1.4.
                    s1 = "";
                    if(protocolVersionNumber >= 1.4)
                        s1 = datadecoder.getString((byte)10);
                    if(networkStatusListener != null)
                        networkStatusListener.onNetworkStatusChanged(s2, s1);
                } else
                if(name.equalsIgnoreCase("sim_status"))
                {
                    s = datadecoder.getString((byte)10);
                    s1 = "";
                    if(protocolVersionNumber >= 1.4)
                        s1 = datadecoder.getString((byte)10);
                    if(simStatusListener != null)
                        simStatusListener.onSimStatusChanged(s, s1);
                } else
                if(name.equalsIgnoreCase("cell_id"))
                {
                    // Two unsigned values from 1.4 on, one before; both are discarded.
                    datadecoder.getInteger((byte)7);
                    if(protocolVersionNumber >= 1.4)
                        datadecoder.getInteger((byte)7);
                } else
                if(name.equalsIgnoreCase("wifi_signal_strength"))
                {
                    datadecoder.getString((byte)10);
                    datadecoder.getInteger((byte)2);
                } else
                if(name.equalsIgnoreCase("wifi_status"))
                {
                    boolean flag1 = datadecoder.getBoolean();
                    if(wifiStatusListener != null)
                        wifiStatusListener.onWifiStatusChanged(flag1);
                } else
                if(name.equalsIgnoreCase("uma_signal_strength"))
                {
                    datadecoder.getString((byte)10);
                    datadecoder.getInteger((byte)2);
                } else
                if(name.equalsIgnoreCase("uma_status"))
                {
                    datadecoder.getBoolean();
                } else
                if(name.equalsIgnoreCase("network_type"))
                {
                    datadecoder.getString((byte)10);
                } else
                if(name.equalsIgnoreCase("usb_status"))
                {
                    datadecoder.getBoolean();
                } else
                if(name.equalsIgnoreCase("bluetooth"))
                {
                    datadecoder.getBoolean();
                } else
                if(name.equalsIgnoreCase("bluetooth_pairing"))
                {
                    datadecoder.getBoolean();
                    datadecoder.getInteger((byte)2);
                } else
                if(name.equalsIgnoreCase("network_info"))
                {
                    datadecoder.getInteger((byte)5);
                    datadecoder.getString((byte)10);
                    datadecoder.getString((byte)10);
                    if(protocolVersionNumber >= 1.4)
                    {
                        datadecoder.getInteger((byte)5);
                        datadecoder.getString((byte)10);
                        datadecoder.getString((byte)10);
                    }
                } else
                {
                    // An unrecognized item name aborts the rest of the message, but items before
                    // it have already reached their listeners.
                    throw new IOException("Unknown element!");
                }
                datadecoder.getEnd((byte)14);
            }
            datadecoder.getEnd((byte)15);
            datadecoder.getEnd((byte)14);
            return;
        }
        catch(Throwable throwable)
        {
            // Any failure, including the IOExceptions above, leaves the method through rethrow
            // unchanged.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the current network status as two strings. The second string is empty below protocol
     * 1.4 or when the reply list is empty.
     */
    public final synchronized String[] getNetworkStatus()
        throws IOException
    {
        return queryNetworkStatus("CurrentStateOnly");
    }

    /**
     * The listener is stored only after the Enable request succeeds, so if the request throws, the
     * previous listener stays.
     */
    public final synchronized void enableNetworkStatus(PhoneStatusListener phonestatuslistener)
        throws IOException
    {
        queryNetworkStatus("Enable");
        networkStatusListener = phonestatuslistener;
    }

    /**
     * The listener is cleared only after Disable succeeds.
     */
    public final synchronized void disableNetworkStatus()
        throws IOException
    {
        queryNetworkStatus("Disable");
        networkStatusListener = null;
    }

    /**
     * Shared by the three network-status methods. The mode decides whether the service subscribes,
     * unsubscribes or only reports. At most one reply item is read, and when the list is empty
     * both strings stay empty.
     */
    private String[] queryNetworkStatus(String s)
        throws IOException
    {
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        startQuery(dataencoder, "Query");
        putSubscription(s, "network_status", dataencoder);
        dataencoder.putEnd((byte)14, "event");
        // The id from nextId is passed to sendRequest, but no trans_id field is written into the
        // event.
        DataDecoder datadecoder = sendRequest(dataencoder.getData(), nextId());
        checkStatus(datadecoder);
        datadecoder.getStart((byte)15);
        s = "";
        String s1 = "";
        if(datadecoder.listHasMoreItems())
        {
            datadecoder.getStart((byte)14);
            s = datadecoder.getString((byte)10);
            if(protocolVersionNumber >= 1.4)
                s1 = datadecoder.getString((byte)10);
            datadecoder.getEnd((byte)14);
        }
        datadecoder.getEnd((byte)15);
        datadecoder.getEnd((byte)14);
        return (new String[] {
            s, s1
        });
    }

    public final synchronized void enableSimStatus(PhoneStatusListener phonestatuslistener)
        throws IOException
    {
        querySimStatus("Enable");
        simStatusListener = phonestatuslistener;
    }

    public final synchronized void disableSimStatus()
        throws IOException
    {
        querySimStatus("Disable");
        simStatusListener = null;
    }

    /**
     * Same request and reply layout as queryNetworkStatus, for sim_status.
     */
    private String[] querySimStatus(String s)
        throws IOException
    {
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        startQuery(dataencoder, "Query");
        putSubscription(s, "sim_status", dataencoder);
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequest(dataencoder.getData(), nextId());
        checkStatus(datadecoder);
        datadecoder.getStart((byte)15);
        s = "";
        String s1 = "";
        if(datadecoder.listHasMoreItems())
        {
            datadecoder.getStart((byte)14);
            s = datadecoder.getString((byte)10);
            if(protocolVersionNumber >= 1.4)
                s1 = datadecoder.getString((byte)10);
            datadecoder.getEnd((byte)14);
        }
        datadecoder.getEnd((byte)15);
        datadecoder.getEnd((byte)14);
        return (new String[] {
            s, s1
        });
    }

    /**
     * Returns false when the reply list is empty.
     */
    public final boolean getWifiStatus()
        throws IOException
    {
        return queryWifiStatus("CurrentStateOnly");
    }

    public final void enableWifiStatus(PhoneStatusListener phonestatuslistener)
        throws IOException
    {
        queryWifiStatus("Enable");
        wifiStatusListener = phonestatuslistener;
    }

    public final void disableWifiStatus()
        throws IOException
    {
        queryWifiStatus("Disable");
        wifiStatusListener = null;
    }

    /**
     * Wifi variant of the query, whose reply item holds a single boolean.
     */
    private boolean queryWifiStatus(String s)
        throws IOException
    {
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        startQuery(dataencoder, "Query");
        putSubscription(s, "wifi_status", dataencoder);
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequest(dataencoder.getData(), nextId());
        checkStatus(datadecoder);
        datadecoder.getStart((byte)15);
        boolean flag = false;
        if(datadecoder.listHasMoreItems())
        {
            datadecoder.getStart((byte)14);
            flag = datadecoder.getBoolean();
            datadecoder.getEnd((byte)14);
        }
        datadecoder.getEnd((byte)15);
        datadecoder.getEnd((byte)14);
        return flag;
    }

    /**
     * Accepts OK in any case. Anything else throws an IOException that quotes the received status
     * inside Status is '...'.
     */
    private static void checkStatus(DataDecoder datadecoder)
    {
        try
        {
            String s;
            if(!(s = datadecoder.getString((byte)10)).equalsIgnoreCase("OK"))
                throw new IOException((new StringBuffer()).append("Status is '").append(s).append("'").toString());
            else
                return;
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Writes one string element named after the status, with the mode as its value, for example
     * network_status set to Enable.
     */
    private static void putSubscription(String s, String s1, DataEncoder dataencoder)
    {
        dataencoder.putStart((byte)15, "subscriptions");
        dataencoder.put((byte)10, s1, s);
        dataencoder.putEnd((byte)15, "subscriptions");
    }

    /**
     * Checks that the connection is open, then opens the event and writes its name. The caller
     * adds the subscriptions and closes the event.
     */
    private void startQuery(DataEncoder dataencoder, String s)
        throws IOException
    {
        ensureOpen();
        dataencoder.putStart((byte)14, "event");
        dataencoder.put((byte)13, "name", s);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        throw (T)throwable;
    }

    /**
     * Only ChangeNotify is registered, and handleMessage rejects any other event name.
     */
    private static final String EVENT_NAMES[] = {
        "ChangeNotify"
    };
    /**
     * One listener slot per status kind, all reset to null by clearListeners.
     */
    private PhoneStatusListener batteryListener;
    private PhoneStatusListener signalListener;
    private PhoneStatusListener networkStatusListener;
    private PhoneStatusListener simStatusListener;
    private PhoneStatusListener cellIdListener;
    private PhoneStatusListener wifiSignalListener;
    private PhoneStatusListener wifiStatusListener;
    private PhoneStatusListener umaSignalListener;
    private PhoneStatusListener umaStatusListener;
    private PhoneStatusListener networkTypeListener;
    private PhoneStatusListener usbListener;
    private PhoneStatusListener bluetoothListener;
    private PhoneStatusListener bluetoothPairingListener;
    private PhoneStatusListener networkInfoListener;
}

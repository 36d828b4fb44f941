/*
 * Talks to the account service over a codec message connection. Each public request builds a
 * Conv-BEB encoded event holding a name and a short transaction id, sends it, checks the leading
 * status string against RESULT_CODES, then reads the reply fields in the fixed order the service
 * writes them. The synchronized methods run one at a time on an instance, and startEvent calls
 * ensureOpen before encoding anything. Unsolicited SignOutNotify messages arrive through
 * handleMessage and go, as a reason number, to every listener in a static list that getInstance
 * fills and close empties.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public final class AccountService extends CodecServiceConnection
{

    /**
     * Opens a new connection on each call, then adds the listener to the shared static list. A
     * null listener is not registered, and a listener passed twice is stored twice and notified
     * twice.
     */
    public static AccountService getInstance(SignOutListener signoutlistener)
        throws IOException
    {
        AccountService accountservice = new AccountService();
        accountservice.open();
        if(signoutlistener != null)
        {
            // The list is created here on first use because close sets it back to null.
            if(signOutListeners == null)
                signOutListeners = new Vector();
            signOutListeners.addElement(signoutlistener);
        }
        return accountservice;
    }

    protected AccountService()
    {
        super("localmsg://nokia.nokia-account", "1.1", EVENT_NAMES);
    }

    public final void open()
        throws IOException
    {
        super.open();
    }

    /**
     * Clears the static listener list before closing, so closing any one instance stops sign-out
     * notifications for listeners registered through every instance.
     */
    public final void close()
    {
        if(signOutListeners != null)
        {
            signOutListeners.removeAllElements();
            signOutListeners = null;
        }
        super.close();
    }

    /**
     * Sends the settings as a named struct of optional strings plus two booleans, leaving null
     * string fields out rather than sending them empty. Failures escape through rethrow even
     * though the method declares no exceptions, including the checked ResponseException for null
     * settings or a non-OK status.
     */
    public final synchronized void initialize(AccountSettings accountsettings)
    {
        try
        {
            if(accountsettings == null)
                throw new ResponseException("Invalid setting");
            String s = "InitializeInterface";
            DataEncoder dataencoder = new DataEncoder("Conv-BEB");
            short transId = startEvent(dataencoder, s);
            dataencoder.putStart((byte)15, "settings");
            if(accountsettings.consumerKey != null)
                dataencoder.put((byte)10, "consumer_key", accountsettings.consumerKey);
            if(accountsettings.consumerSecret != null)
                dataencoder.put((byte)10, "consumer_secret", accountsettings.consumerSecret);
            if(accountsettings.serviceId != null)
                dataencoder.put((byte)10, "service_id", accountsettings.serviceId);
            if(accountsettings.provisioningId != null)
                dataencoder.put((byte)10, "provisioning_id", accountsettings.provisioningId);
            // The two UI flags are always written, and a fresh AccountSettings sets both to true.
            dataencoder.put((byte)0, "nw_connection_ui", accountsettings.nwConnectionUi);
            dataencoder.put((byte)0, "nokia_account_ui", accountsettings.nokiaAccountUi);
            dataencoder.putEnd((byte)15, "settings");
            dataencoder.putEnd((byte)14, "event");
            // The reply is matched by the transaction id from startEvent, and its status is
            // checked before the closing element is consumed.
            DataDecoder datadecoder = sendRequest(dataencoder.getData(), transId);
            checkStatus(datadecoder, true);
            datadecoder.getEnd((byte)14);
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * After an OK status, reads the account id and then the token into the supplied result object.
     */
    public final synchronized void signIn(SignInResult signinresult)
        throws IOException
    {
        String s = "SignIn";
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        short transId = startEvent(dataencoder, s);
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequestWithTimeout(dataencoder.getData(), transId, 0L);
        checkStatus(datadecoder, true);
        if(signinresult == null)
            signinresult = new SignInResult();
        signinresult.accountId = datadecoder.getString((byte)10);
        signinresult.token = datadecoder.getString((byte)10);
        datadecoder.getEnd((byte)14);
    }

    public final synchronized void signOut()
        throws IOException
    {
        String s = "SignOut";
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        short transId = startEvent(dataencoder, s);
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequest(dataencoder.getData(), transId);
        checkStatus(datadecoder, true);
        datadecoder.getEnd((byte)14);
    }

    /**
     * Asks the service for a digest over the given realm in one of two charsets and returns the
     * byte array that follows the OK status.
     */
    public final synchronized byte[] createDigest(String s, String s1)
    {
        try
        {
            if(s == null)
                throw new ResponseException("Invalid realm");
            // The charset test ignores case, so "utf-8" and "iso-8859-1" pass. Null or any other
            // name, such as "US-ASCII", raises ResponseException before anything is sent.
            if(s1 == null || !"UTF-8".equalsIgnoreCase(s1) && !"ISO-8859-1".equalsIgnoreCase(s1))
                throw new ResponseException("Invalid charset");
            String s3 = "CreateDigest";
            DataEncoder dataencoder = new DataEncoder("Conv-BEB");
            short transId = startEvent(dataencoder, s3);
            dataencoder.put((byte)10, "realm", s);
            dataencoder.put((byte)10, "charset", s1);
            dataencoder.putEnd((byte)14, "event");
            DataDecoder datadecoder = sendRequest(dataencoder.getData(), transId);
            checkStatus(datadecoder, true);
            byte digest[] = datadecoder.getByteArray();
            datadecoder.getEnd((byte)14);
            return digest;
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Reads a profile struct from the reply but keeps only the account id. The optional fields
     * after it must still be consumed in this exact order so that the decoder reaches the struct
     * end.
     */
    public final synchronized Account2 getAccount()
        throws IOException, ResponseException
    {
        String s = "GetAccount";
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        short transId = startEvent(dataencoder, s);
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequest(dataencoder.getData(), transId);
        checkStatus(datadecoder, true);
        datadecoder.getStart((byte)15);
        Account2 account2 = new Account2();
        // The struct's first string is read and dropped; the account id is the second.
        datadecoder.getString((byte)10);
        account2.accountId = datadecoder.getString((byte)10);
        // Optional fields are read and discarded
        if(matchesElement((byte)10, "phone_number", datadecoder))
            datadecoder.getString((byte)10);
        if(matchesElement((byte)10, "email_address", datadecoder))
            datadecoder.getString((byte)10);
        if(matchesElement((byte)10, "language", datadecoder))
            datadecoder.getString((byte)10);
        if(matchesElement((byte)10, "country", datadecoder))
            datadecoder.getString((byte)10);
        if(matchesElement((byte)10, "date_of_birth", datadecoder))
            datadecoder.getString((byte)10);
        // The name fields use string type 11 rather than 10, so both the match and the read use
        // 11.
        if(matchesElement((byte)11, "first_name", datadecoder))
            datadecoder.getString((byte)11);
        if(matchesElement((byte)11, "last_name", datadecoder))
            datadecoder.getString((byte)11);
        if(matchesElement((byte)10, "gender", datadecoder))
            datadecoder.getString((byte)10);
        // Closes the profile struct, then the event.
        datadecoder.getEnd((byte)15);
        datadecoder.getEnd((byte)14);
        return account2;
    }

    /**
     * Returns the single string field of the reply, reusing the local s to hold it.
     */
    public final synchronized String getAuthServerName()
        throws IOException
    {
        String s = "GetAuthServerName";
        DataEncoder dataencoder = new DataEncoder("Conv-BEB");
        short transId = startEvent(dataencoder, s);
        dataencoder.putEnd((byte)14, "event");
        DataDecoder datadecoder = sendRequestWithTimeout(dataencoder.getData(), transId, 0L);
        checkStatus(datadecoder, true);
        s = datadecoder.getString((byte)10);
        datadecoder.getEnd((byte)14);
        return s;
    }

    /**
     * Returns without decoding when no listener is registered. Otherwise it reads the event name
     * and one reason string. For SignOutNotify it maps the reason to a number and calls every
     * listener in list order.
     */
    protected final void handleMessage(byte data[])
        throws IOException
    {
        if(signOutListeners == null || signOutListeners.size() == 0)
            return;
        DataDecoder datadecoder = new DataDecoder("Conv-BEB", data, 0, data.length);
        datadecoder.getStart((byte)14);
        String eventName = datadecoder.getString((byte)13);
        String s = datadecoder.getString((byte)10);
        datadecoder.getEnd((byte)14);
        if("SignOutNotify".equalsIgnoreCase(eventName))
        {
            // TokenDeleted gives 0, TokenExpired 1 and AccountRemoved 2. Any other reason also
            // stays 0, the same as TokenDeleted.
            int i = 0;
            if("TokenDeleted".equalsIgnoreCase(s))
                i = 0;
            else
            if("TokenExpired".equalsIgnoreCase(s))
                i = 1;
            else
            if("AccountRemoved".equalsIgnoreCase(s))
                i = 2;
            for(int j = 0; j < signOutListeners.size(); j++)
            {
                ((SignOutListener)signOutListeners.elementAt(j)).onEvent(i);
            }

        }
    }

    /**
     * Writes the common request header: it opens the event, adds the event name and a fresh
     * transaction id, and returns that id so the caller can match the reply. The caller must add
     * its own fields and close the event.
     */
    private short startEvent(DataEncoder dataencoder, String s)
        throws IOException
    {
        ensureOpen();
        dataencoder.putStart((byte)14, "event");
        dataencoder.put((byte)13, "name", s);
        // nextId is narrowed to short, so only its low 16 bits are sent; for example, 65537
        // becomes 1.
        short transId = (short)(int)nextId();
        dataencoder.put((byte)5, "trans_id", transId);
        return transId;
    }

    /**
     * Reads the status string and looks it up in RESULT_CODES, ignoring case. Only OK, at index 0,
     * returns normally.
     */
    private static int checkStatus(DataDecoder datadecoder, boolean flag)
    {
        try
        {
            String s = datadecoder.getString((byte)10);
            // A status missing from the table leaves -1, so the method throws
            // ResponseException(-1), whose getMessage then returns null. A status of "AuthFailure"
            // throws code 5.
            int i = -1;
            for(int j = 0; j < RESULT_CODES.length; j++)
                if(RESULT_CODES[j].equalsIgnoreCase(s))
                {
                    i = j;
                    break;
                }

            if(i != 0)
                throw new ResponseException(i);
            else
                return i;
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Tests whether the decoder's current element has the given type and a name equal to s,
     * ignoring case. A type mismatch, a null name or an IOException from getName all count as no
     * match. The caller reads the value itself when this returns true.
     */
    public static boolean matchesElement(int i, String s, DataDecoder datadecoder)
    {
        if(i != datadecoder.getType())
            return false;
        try
        {
            String name;
            if((name = datadecoder.getName()) == null || !name.equalsIgnoreCase(s))
                return false;
        }
        catch(IOException ioexception)
        {
            return false;
        }
        return true;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        // T is inferred as an unchecked type at each call and the cast is erased at run time, so
        // the original throwable is thrown unchanged. The RuntimeException return type only lets
        // callers write throw rethrow(t).
        throw (T)throwable;
    }

    /**
     * Passed to the superclass as the notification names; handleMessage acts only on
     * SignOutNotify.
     */
    private static String EVENT_NAMES[] = {
        "SignOutNotify"
    };
    /**
     * A status's index in this table becomes the error code carried by ResponseException, so the
     * entries must keep their order.
     */
    private static String RESULT_CODES[] = {
        "OK", "InvalidParam", "InternalError", "Cancelled", "ResourceShortage", "AuthFailure", "OAuthFailure", "NoAccount", "NetworkError", "SecurityError", 
        "IllegalState"
    };
    /**
     * Static, so it is shared by all instances rather than tied to the instance that registered a
     * listener.
     */
    private static Vector signOutListeners;

}

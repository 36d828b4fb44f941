/*
 * Stand-in for the phone's account (sign-in) service, localmsg://nokia.nokia-account: a plain
 * sign-in stand-in. It holds one account id, signs it in and out, and computes digests for a realm
 * from the account id and the consumer secret the client initialised it with.
 */
package standin;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;

public final class AccountStandin extends Services
{
    /** The account on the phone; null when there is none. */
    private static String accountId = "standin.user";
    private static boolean signedIn;
    private static String authServer = "st-account.vendor.example";
    private static AccountStandin instance;
    /** The consumer secret each initialised client gave. */
    private final Hashtable secrets = new Hashtable();

    AccountStandin()
    {
        super("nokia.nokia-account", "1.1");
        instance = this;
    }

    public static synchronized String getAccountId()
    {
        return accountId;
    }

    public static synchronized boolean isSignedIn()
    {
        return signedIn;
    }

    /**
     * Puts an account on the phone, or removes it (null), which signs it out with AccountRemoved.
     */
    public static void setAccount(String id)
    {
        synchronized(AccountStandin.class)
        {
            accountId = id;
        }
        if(id == null)
            signOut("AccountRemoved");
    }

    /**
     * Signs the account out and tells the clients why: TokenDeleted, TokenExpired or
     * AccountRemoved.
     */
    public static void signOut(String reason)
    {
        synchronized(AccountStandin.class)
        {
            signedIn = false;
        }
        if(instance != null)
        {
            DataEncoder ev = event("SignOutNotify");
            ev.put(10, "reason", reason);
            sendEvent(instance.clients, ev);
        }
    }

    protected void closed(LocalMessageProtocolConnection client)
    {
        secrets.remove(client);
    }

    protected void answer(LocalMessageProtocolConnection client, String method, DataDecoder in, DataEncoder out)
        throws IOException
    {
        synchronized(AccountStandin.class)
        {
            if("GetAuthServerName".equals(method))
            {
                out.put(10, "status", "OK");
                out.put(10, "auth_server", authServer);
            }
            else if("InitializeInterface".equals(method))
            {
                Hashtable settings = new Hashtable();
                in.getStart(15);
                while(in.listHasMoreItems())
                {
                    String name = in.getName();
                    int type = in.getType();
                    settings.put(name, type == 0 ? String.valueOf(in.getBoolean()) : in.getString(type));
                }
                in.getEnd(15);
                boolean valid = settings.get("consumer_key") != null && settings.get("consumer_secret") != null;
                if(valid)
                    secrets.put(client, settings.get("consumer_secret"));
                out.put(10, "status", valid ? "OK" : "InvalidParam");
            }
            else if(secrets.get(client) == null)
            {
                out.put(10, "status", "IllegalState");
            }
            else if(accountId == null)
            {
                out.put(10, "status", "NoAccount");
            }
            else if("GetAccount".equals(method))
            {
                out.put(10, "status", "OK");
                out.putStart(15, "account");
                out.put(10, "username", accountId);
                out.put(10, "account_id", accountId);
                out.putEnd(15, "account");
            }
            else if("SignIn".equals(method))
            {
                signedIn = true;
                out.put(10, "status", "OK");
                out.put(10, "account_id", accountId);
                out.put(10, "token", hex(digest(client, "SignIn", "UTF-8")));
            }
            else if("SignOut".equals(method))
            {
                signedIn = false;
                out.put(10, "status", "OK");
            }
            else if("CreateDigest".equals(method))
            {
                String realm = in.getString(10);
                String charset = in.getString(10);
                if(!signedIn)
                {
                    out.put(10, "status", "AuthFailure");
                }
                else
                {
                    out.put(10, "status", "OK");
                    out.put(16, "digest", digest(client, realm, charset));
                }
            }
            else
            {
                out.put(10, "status", "InvalidParam");
            }
        }
    }

    /**
     * What CreateDigest hands out for the account and realm (ISO-8859-1), with the secret of an
     * initialised client; null when that account is not on the phone or not signed in, or no
     * client is initialised. The stand-in notification server checks a Nokia account's sign-in
     * with it.
     */
    public static byte[] digestFor(String account, String realm)
    {
        synchronized(AccountStandin.class)
        {
            if(instance == null || !signedIn || account == null || !account.equals(accountId) || instance.secrets.isEmpty())
                return null;
            try
            {
                return instance.digest((LocalMessageProtocolConnection)instance.secrets.keys().nextElement(), realm, "ISO-8859-1");
            }
            catch(IOException e)
            {
                return null;
            }
        }
    }

    /**
     * SHA-1 of "secret:account:realm" in the given charset.
     */
    private byte[] digest(LocalMessageProtocolConnection client, String realm, String charset) throws IOException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return md.digest((secrets.get(client) + ":" + accountId + ":" + realm).getBytes(charset));
        }
        catch(java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e.toString());
        }
    }

    private static String hex(byte[] b)
    {
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < b.length; i++)
            s.append(Integer.toHexString(256 + (b[i] & 255)).substring(1));
        return s.toString();
    }
}

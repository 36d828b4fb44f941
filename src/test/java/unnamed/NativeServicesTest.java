package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.AccountStandin;
import standin.AppManagerStandin;
import standin.CallHandlingStandin;
import standin.ConnectivityStandin;
import standin.NotificationsStandin;
import standin.ProductInfoStandin;
import standin.Services;

/**
 * The clients of the phone's native services, run against the stand-ins.
 */
public class NativeServicesTest
{
    @BeforeClass
    public static void startServices() throws Exception
    {
        Phone.boot();
        Services.startAll();
    }

    private static Object next(LinkedBlockingQueue queue) throws InterruptedException
    {
        // poll returns null once the wait runs out, which makes the following assertEquals fail.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initialisedAccountGivesAccountId() throws Exception
    {
        // The second argument takes a SignOutListener, as in signOutNotifyReachesListener; none is
        // given here.
        AccountService account = LoginSettings.createConfig(true, null);
        try
        {
            assertEquals(AccountStandin.getAccountId(), account.getAccount().accountId);
        }
        finally
        {
            account.close();
        }
    }

    @Test
    public void noAccountIsCode7AndKeepsTheConnection() throws Exception
    {
        AccountService account = LoginSettings.createConfig(true, null);
        String id = AccountStandin.getAccountId();
        AccountStandin.setAccount(null);
        try
        {
            account.getAccount();
            fail();
        }
        catch(ResponseException e)
        {
            assertEquals(7, e.getErrorCode());
            assertTrue(account.isOpen());
        }
        finally
        {
            // The id is put back so that later tests find the account again.
            AccountStandin.setAccount(id);
            account.close();
        }
    }

    @Test
    public void signInDigestForRealmSignOut() throws Exception
    {
        AccountService account = LoginSettings.createConfig(true, null);
        try
        {
            // signIn accepts a null result holder here. The second call below passes a holder and
            // gets the account id in it.
            account.signIn(null);
            assertTrue(AccountStandin.isSignedIn());
            byte[] digest = account.createDigest("realm-a", "ISO-8859-1");
            // The digest is 20 bytes long and depends on the realm, so the two realms must give
            // different digests.
            assertEquals(20, digest.length);
            assertFalse(Arrays.equals(digest, account.createDigest("realm-b", "ISO-8859-1")));
            account.signOut();
            assertFalse(AccountStandin.isSignedIn());
            SignInResult result = new SignInResult();
            account.signIn(result);
            assertEquals(AccountStandin.getAccountId(), result.accountId);
        }
        finally
        {
            account.close();
        }
    }

    @Test
    public void signOutNotifyReachesListener() throws Exception
    {
        final LinkedBlockingQueue reasons = new LinkedBlockingQueue();
        AccountService account = LoginSettings.createConfig(true, new SignOutListener() {
            public void onEvent(int reason)
            {
                reasons.add(new Integer(reason));
            }
        });
        try
        {
            AccountStandin.signOut("TokenExpired");
            assertEquals(new Integer(1), next(reasons));
        }
        finally
        {
            account.close();
        }
    }

    @Test
    public void activeAccessPointName() throws Exception
    {
        ConnectivityStandin.setActive("Office", "office.example");
        ConnectivitySettings settings = ConnectivitySettings.create();
        try
        {
            // Only the access point set active above is listed, and it is found by its name.
            AccessPoint[] active = settings.getAccessPoints("active");
            assertEquals(1, active.length);
            assertEquals("Office", active[0].name);
        }
        finally
        {
            settings.close();
            // Internet is set back as the active access point for the other tests.
            ConnectivityStandin.setActive("Internet", "internet");
        }
    }

    @Test
    public void productInfoAndPublicId() throws Exception
    {
        ProductInfo2 info = MiscUtils.loadRemoteData();
        assertEquals(ProductInfoStandin.model, info.manufacturer);
        assertEquals(ProductInfoStandin.type, info.model);
        // The IMEI is set only when absent, so a value already given, such as the one App.start
        // sets, is kept.
        if(System.getProperty("com.nokia.mid.imei") == null)
            System.setProperty("com.nokia.mid.imei", "004999010640000");
        ProductInfoService service = ProductInfoService.getInstance();
        try
        {
            // The public id read from the service must be 20 bytes long.
            assertEquals(20, service.readPublicId().length);
        }
        finally
        {
            service.close();
        }
    }

    @Test
    public void callStatusReachesListener() throws Exception
    {
        final LinkedBlockingQueue statuses = new LinkedBlockingQueue();
        CallHandlingConnection calls = CallHandlingConnection.openConnection("NAPI_CLIENT");
        try
        {
            calls.subscribeNotifications(new CallHandlingListener() {
                public void onCallStatus(int status)
                {
                    statuses.add(new Integer(status));
                }

                public void onVmbxInfo()
                {
                }
            });
            // Two statuses set in a row must arrive at the listener in the same order.
            CallHandlingStandin.setCallStatus(5);
            assertEquals(new Integer(5), next(statuses));
            CallHandlingStandin.setCallStatus(6);
            assertEquals(new Integer(6), next(statuses));
        }
        finally
        {
            calls.close();
        }
    }

    @Test
    public void appEventsRunningAppsAndHasApplication() throws Exception
    {
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        CameraService apps = CameraService.create();
        try
        {
            apps.subscribe(new StatusListener() {
                public void onSuiteEvent(String event, ApplicationData app)
                {
                    events.add(event + " " + app.name + "/" + app.vendor);
                }
            });
            // The name includes an é to check that it comes through the events and the lookups
            // unchanged.
            AppManagerStandin.install("D\u00e9mo", "Vendor", "1.0");
            assertEquals("Installed D\u00e9mo/Vendor", next(events));
            assertTrue(apps.hasApplication(AppKey.create("D\u00e9mo", "Vendor")));
            AppManagerStandin.launch("D\u00e9mo", "Vendor");
            assertEquals("Launched D\u00e9mo/Vendor", next(events));
            RunningApp[] running = apps.getRunningApps();
            // After the launch exactly one app runs. Its appId holds the name and its appName
            // holds the vendor.
            assertEquals(1, running.length);
            assertEquals("D\u00e9mo", running[0].appId);
            assertEquals("Vendor", running[0].appName);
            // Uninstalling an app that is running reports Exited before Uninstalled.
            AppManagerStandin.uninstall("D\u00e9mo", "Vendor");
            assertEquals("Exited D\u00e9mo/Vendor", next(events));
            assertEquals("Uninstalled D\u00e9mo/Vendor", next(events));
            assertFalse(apps.hasApplication(AppKey.create("D\u00e9mo", "Vendor")));
        }
        finally
        {
            apps.close();
        }
    }

    /**
     * The timeout bounds the read of a group that holds a field ApplicationData does not know.
     */
    @Test(timeout = 5000)
    public void applicationDataSkipsFieldsItDoesNotKnow() throws Exception
    {
        ConvBEBWriter out = new ConvBEBWriter();
        out.startGroup("app");
        // uaid comes first and is not among the fields checked, so the reader must skip it to
        // reach name and vendor.
        out.writeULong("uaid", 7);
        out.writeString("name", "Demo");
        out.writeString("vendor", "Vendor");
        out.endGroup();
        ConvBEBReader in = new ConvBEBReader(out.toByteArray());
        // The group header is consumed before the constructor, which then reads the group's
        // fields.
        in.expectType(15);
        ApplicationData app = new ApplicationData(in, true);
        assertEquals("Demo", app.name);
        assertEquals("Vendor", app.vendor);
    }

    @Test
    public void menuBadgeSetAndRemoved() throws Exception
    {
        NotificationService badges = NotificationService.getInstance();
        ApplicationInfo app = new ApplicationInfo("Demo", "Vendor", "2");
        try
        {
            badges.setMenuBadge(app, "3");
            assertEquals("3", NotificationsStandin.getBadge("Demo", "Vendor", "2"));
            badges.removeMenuBadge(app);
            // Removing the badge leaves no entry, so the lookup returns null.
            assertNull(NotificationsStandin.getBadge("Demo", "Vendor", "2"));
        }
        finally
        {
            badges.close();
        }
    }
}

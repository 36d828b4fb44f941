package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

import org.junit.Test;

/**
 * The client request Shutdown: the push service stops with the app. (It ends the app, so it is a
 * class of its own.)
 */
public class OmbShutdownTest
{
    @Test
    public void shutdownStopsTheService() throws Exception
    {
        App.start();
        OmbServerTest.Client client = new OmbServerTest.Client();
        assertEquals(new Long(0), client.call("Shutdown").get("status"));
        for(int i = 0; i < 100; i++)
        {
            try
            {
                Connector.open("localmsg://nokia.ombserver").close();
            }
            catch(ConnectionNotFoundException e)
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("the service still answers");
    }
}

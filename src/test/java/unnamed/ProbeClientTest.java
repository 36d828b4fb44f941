package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keep-alive probing against the stand-in probe server (probe.service.example, 127.0.0.2 by
 * stubs/hosts). The probe key resource is absent, so ProbeClient stops on its own path before it
 * sends; the round itself is read by the project's ProbeResponseReader and ProbeResponse.
 */
public class ProbeClientTest {

	@BeforeClass
	public static void start() throws Exception {
		App.start();
	}

	@Test
	public void unsignedRequestGivesNoProbeInfo() throws Exception {
		// The request carries an MCC, so the current access mode must yield one; this confirms the
		// later null comes from the missing key.
		assertNotNull(MiscUtils.getMcc(ConnectionManager.getInstance().getAccessMode()));
		ProbeClient client = ProbeClient.getInstance(null);
		// Both the request and the cache give null, since nothing was received.
		assertNull(client.requestProbe());
		assertNull(client.getCachedInfo());
	}

	@Test
	public void probeRoundGetsParametersFromWhatTheRequestCarries() throws Exception {
		SocketConnection socket = (SocketConnection) Connector.open("socket://probe.service.example:5222");
		try {
			ProbeResponseReader reader = new ProbeResponseReader(socket.openInputStream());
			// Reading starts before the request is written, so the reply cannot be missed.
			reader.startReading();
			OutputStream out = socket.openOutputStream();
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><probeRequest xmlns=\"http://omb.ovi.com/protocols/probe/v1_0\""
					+ " version=\"1.0\"><nonce>abc</nonce><timestamp>1</timestamp><appid version=\"1.0.0\" rmcode=\"000\""
					+ " sw=\"x\">com.example.probeclnt.jme.s40-1</appid><state><id>1</id><count>1</count><apn>internet</apn>"
					+ "<mcc>001</mcc><mnc>1</mnc><this>30</this><good>45</good><fail>0</fail></state>"
					+ "<capability>delay_reconnect</capability></probeRequest>").getBytes("UTF-8"));
			out.flush();
			ProbeResponse response = reader.awaitResponse(0);
			// The period equals the good value 45 sent in state, and the probe value 90 is twice
			// that.
			assertEquals(45, response.getPeriod());
			assertEquals(90, response.getProbe());
			assertEquals(2, response.getRetryCount());
			assertEquals(0L, response.getDelayReconnect());
		} finally {
			socket.close();
		}
	}
}

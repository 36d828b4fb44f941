/*
 * Stand-in for a third-party MIDlet that uses the push service (the example client). It does the
 * host's part of the local-message API localmsg://nokia.ombserver, no more: the protocol version,
 * Initialize, UpdateSubscription (all events), Register, and once the service reports the app active
 * (ConnStatus 2): GetNid, SubscribeChannel /example/news, GetOmbEnvironment, SetOmbEnvironment (the
 * same name) and GetStored. It prints every reply and event it is sent, one line each.
 * Installed on the stand-in phone by its JAD, stubs/example.jad (MIDlet-Name ExampleClient,
 * MIDlet-Vendor standin, and a content handler for pushes, through which the service opens it);
 * its app id is "example.app".
 */
package standin;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

public class ExampleClient extends MIDlet implements Runnable {

	public static final String APP_ID = "example.app";
	public static final String SERVICE_ID = "example.service";
	public static final String CHANNEL = "/example/news";
	/** Every event bit: affiliations, configuration, channels, point-to-point, pubsub, results, status, NIDs. */
	private static final int ALL_EVENTS = 0x3BE;

	private LocalMessageProtocolConnection connection;
	private Thread thread;
	private int transId = 0;

	protected void startApp() {
		if (thread == null) {
			thread = new Thread(this, "ExampleClient");
			thread.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		try {
			connection = (LocalMessageProtocolConnection) Connector.open("localmsg://nokia.ombserver");
			DataEncoder version = new DataEncoder("Conv-BEB");
			version.putStart(14, "event");
			version.put(13, "name", "Common");
			version.putStart(14, "message");
			version.put(13, "name", "ProtocolVersion");
			version.put(10, "versions", "2.3");
			version.putEnd(14, "message");
			send(version);
			LocalMessageProtocolMessage message = connection.newMessage(null);
			while (true) {
				connection.receive(message);
				Hashtable fields = new Hashtable();
				StringBuffer line = new StringBuffer("[ExampleClient]");
				try {
					DataDecoder in = new DataDecoder("Conv-BEB", message.getData(), 0, message.getLength());
					read(in, line, fields);
				} catch (IOException e) {
					line.append(" ... (").append(e.getMessage()).append(')');
				}
				System.out.println(line);
				next((String) fields.get("name"), fields);
			}
		} catch (IOException e) {
			System.out.println("[ExampleClient] connection ended: " + e.getMessage());
		}
	}

	/** Sends the request that follows the reply or event name, if any. */
	private void next(String name, Hashtable fields) throws IOException {
		if ("Common".equals(name) && fields.containsKey("version")) {
			DataEncoder out = request("Initialize");
			out.put(10, "service_id", SERVICE_ID);
			out.put(10, "app_id", APP_ID);
			send(out);
		} else if ("Initialize".equals(name)) {
			DataEncoder out = request("UpdateSubscription");
			out.put(8, "event_subscriptions", ALL_EVENTS);
			send(out);
		} else if ("UpdateSubscription".equals(name)) {
			DataEncoder out = request("Register");
			out.put(11, "midlet_name", "ExampleClient");
			out.put(11, "midlet_vendor", "standin");
			out.put(5, "midlet_no", 1);
			out.put(11, "midlet_nname", "Example client");
			out.put(0, "auth_required", false);
			out.put(0, "req_user_auth", false);
			out.put(0, "nna_badge_update", true);
			send(out);
		} else if ("ConnStatus".equals(name) && "2".equals(fields.get("conn_status"))) {
			DataEncoder out = request("GetNid");
			out.put(10, "service_id", SERVICE_ID);
			send(out);
		} else if ("GetNid".equals(name)) {
			DataEncoder out = request("SubscribeChannel");
			out.put(11, "channel_path", CHANNEL);
			out.put(10, "to_mod", "");
			send(out);
		} else if ("SubscribeChannel".equals(name)) {
			send(request("GetOmbEnvironment"));
		} else if ("GetOmbEnvironment".equals(name) && fields.get("omb_env_name") != null) {
			DataEncoder out = request("SetOmbEnvironment");
			out.put(10, "omb_env_name", (String) fields.get("omb_env_name"));
			send(out);
		} else if ("SetOmbEnvironment".equals(name)) {
			send(request("GetStored"));
		}
	}

	private DataEncoder request(String name) {
		DataEncoder out = new DataEncoder("Conv-BEB");
		out.putStart(14, "event");
		out.put(13, "name", name);
		out.put(7, "trans_id", ++transId);
		return out;
	}

	private void send(DataEncoder out) throws IOException {
		out.putEnd(14, "event");
		byte[] data = out.getData();
		connection.send(data, 0, data.length);
	}

	/** Appends each element as " name=value" (structs and groups as " name {...}") and keeps the first value of each name. */
	private static void read(DataDecoder in, StringBuffer line, Hashtable fields) throws IOException {
		while (in.getType() != -1 && in.listHasMoreItems()) {
			int type = in.getType();
			String name = in.getName();
			if (type == 14 || type == 15) {
				line.append(' ').append(name).append(" {");
				in.getStart(type);
				read(in, line, fields);
				in.getEnd(type);
				line.append(" }");
				continue;
			}
			String value;
			if (type == 0) {
				value = String.valueOf(in.getBoolean());
			} else if (type == 10 || type == 11 || type == 13) {
				value = in.getString(type);
			} else if (type == 16) {
				long number = 0;
				byte[] bytes = in.getByteArray();
				for (int i = 0; i < bytes.length; i++)
					number = number << 8 | bytes[i] & 0xFF;
				value = Long.toString(number);
			} else {
				value = Long.toString(in.getInteger(type));
			}
			line.append(' ').append(name).append('=').append(value);
			if (!fields.containsKey(name))
				fields.put(name, value);
		}
	}
}

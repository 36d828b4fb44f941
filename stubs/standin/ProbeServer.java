package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the keep-alive probe server (probe.service.example:5222, which stubs/hosts maps to
 * 127.0.0.2). Plain TCP: each probeRequest document on a connection gets one compact
 * probeResponse, worked out from what the request carries:
 * <ul>
 * <li>period: the longest interval the client reports as kept open (its "this" or "good" value,
 * in s), else 600 s;</li>
 * <li>probe: the wait before the next verification, the reported interval times inc, else 60 s;</li>
 * <li>count: at least the verification round the request names, at least 2;</li>
 * <li>valid 3600 s, dec 0.5, inc 2; delay_reconnect 0 only when the client announces that
 * capability.</li>
 * </ul>
 * A request without nonce, appid, mcc or mnc gets a probeError with empty params.
 * Started by standin.Start.
 */
public final class ProbeServer implements Runnable {
	private static final Pattern ELEMENT = Pattern.compile("<([a-z_]+)(?: [^>]*)?>([^<]*)</\\1>");
	private static final String END = "</probeRequest>";

	private final ServerSocket server;

	private ProbeServer(ServerSocket server) {
		this.server = server;
	}

	/**
	 * Binds host:port and serves in a daemon thread.
	 */
	public static ProbeServer start(String host, int port) throws IOException {
		final ProbeServer s = new ProbeServer(new ServerSocket(port, 50, InetAddress.getByName(host)));
		final Thread t = new Thread(s, "ProbeServer");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "ProbeServer-conn").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			final InputStream in = socket.getInputStream();
			final OutputStream out = socket.getOutputStream();
			final StringBuffer buf = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				buf.append((char) c);
				if (buf.length() >= END.length() && buf.substring(buf.length() - END.length()).equals(END)) {
					out.write(answer(new String(buf.toString().getBytes("ISO-8859-1"), "UTF-8")).getBytes("UTF-8"));
					out.flush();
					buf.setLength(0);
				}
			}
		} catch (IOException e) {
			// connection dropped
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds the reply to one request document.
	 */
	static String answer(String request) {
		final java.util.Hashtable v = new java.util.Hashtable();
		final Matcher m = ELEMENT.matcher(request);
		while (m.find()) {
			v.put(m.group(1), m.group(2).trim());
		}
		final long now = System.currentTimeMillis() / 1000L;
		if (v.get("nonce") == null || v.get("appid") == null || v.get("mcc") == null || v.get("mnc") == null) {
			return "<probeError><timestamp>" + now + "</timestamp><params></params><detect/></probeError>";
		}
		final long kept = Math.max(number(v, "this"), number(v, "good"));
		final int inc = 2;
		final StringBuffer r = new StringBuffer("<probeResponse><timestamp>").append(now).append("</timestamp><params>");
		r.append("<period>").append(kept > 0 ? kept : 600).append("</period>");
		r.append("<valid>3600</valid>");
		r.append("<probe>").append(kept > 0 ? kept * inc : 60).append("</probe>");
		r.append("<dec>0.5</dec><inc>").append(inc).append("</inc>");
		r.append("<count>").append(Math.max(2, number(v, "count"))).append("</count>");
		r.append("</params><detect/>");
		if ("delay_reconnect".equals(v.get("capability"))) {
			r.append("<delay_reconnect>0</delay_reconnect>");
		}
		return r.append("</probeResponse>").toString();
	}

	private static long number(java.util.Hashtable v, String name) {
		try {
			return Long.parseLong((String) v.get(name));
		} catch (Exception e) {
			return 0;
		}
	}
}

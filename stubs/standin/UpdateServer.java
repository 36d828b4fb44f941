/*
 * Stand-in for the application update server (http://update.example/, update.push.example): a
 * small HTTP server that keeps the newest published version of each application and answers
 * GET /version?applicationName=..&applicationVersion=.. with that version when it is newer than
 * the one the request carries, else with the request's own version; GET /dist/report_status.php
 * (the installed-version report) and GET /dist/jad (the download page) are answered with 200.
 * The code's HTTP reaches it as its proxy, by a setting: -Dhttp.proxyHost=127.0.0.3
 * -Dhttp.proxyPort=8080 (so requests name the whole URL).
 * Started by standin.Start, whose command "publish Notifications 1.1.0" publishes a version (the
 * code asks for applicationName=Notifications).
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

public final class UpdateServer implements Runnable
{
    private final ServerSocket socket;
    /** application name -> newest published version (String a.b.c) */
    private final Hashtable latest = new Hashtable();
    /** the request lines received, for a person or a test to see */
    private final Vector requests = new Vector();

    public UpdateServer(String address, int port) throws IOException
    {
        socket = new ServerSocket(port, 50, InetAddress.getByName(address));
        Thread thread = new Thread(this, "UpdateServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void publish(String name, String version)
    {
        latest.put(name, version);
    }

    /** The request lines (method and target) received so far. */
    public Vector getRequests()
    {
        return requests;
    }

    public void run()
    {
        while(!socket.isClosed())
        {
            try
            {
                Socket client = socket.accept();
                try
                {
                    serve(client);
                }
                finally
                {
                    client.close();
                }
            }
            catch(IOException e)
            {
            }
        }
    }

    private void serve(Socket client) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        String line = in.readLine();
        if(line == null)
            return;
        for(String header; (header = in.readLine()) != null && header.length() > 0;)
        {
            // the headers are read past: the query carries all the answer needs
        }
        requests.addElement(line);
        System.out.println("UpdateServer: " + line);
        String[] parts = line.split(" ");
        String target = parts.length > 1 ? parts[1].replaceFirst("^http://[^/]*", "") : "/";
        String path = target.indexOf('?') < 0 ? target : target.substring(0, target.indexOf('?'));
        Hashtable query = parseQuery(target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1));
        String body;
        if(path.equals("/version"))
        {
            String name = (String)query.get("applicationName");
            String version = (String)query.get("applicationVersion");
            if(version == null)
            {
                respond(client, "400 Bad Request", "");
                return;
            }
            String newest = name == null ? null : (String)latest.get(name);
            body = newest != null && compare(newest, version) > 0 ? newest : version;
        }
        else if(path.equals("/dist/report_status.php") || path.equals("/dist/jad"))
        {
            body = "OK";
        }
        else
        {
            respond(client, "404 Not Found", "");
            return;
        }
        respond(client, "200 OK", body);
    }

    private static void respond(Socket client, String status, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    private static Hashtable parseQuery(String query) throws IOException
    {
        Hashtable result = new Hashtable();
        String[] pairs = query.split("&");
        for(int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if(eq > 0)
                result.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    /** Compares dotted versions part by part; missing or bad parts count as 0. */
    static int compare(String a, String b)
    {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for(int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = part(x, i) - part(y, i);
            if(d != 0)
                return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i)
    {
        try
        {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }
}

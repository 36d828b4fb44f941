/*
 * Start of the stand-in phone: in one JVM (the local-message bus is in-JVM) it starts the native
 * service stand-ins, the XMPP notification server, the probe server and the update server, installs
 * the example client, and then runs LoCoMidlet in MicroEmulator: Headless, or the Swing window
 * with "swing" as first argument. The other arguments go to MicroEmulator.
 * Commands, on stdin or one per line on the control port 5223 (loopback):
 *   push <app-id or /node> <title>|<payload>, drop, revoke <user>   (the XMPP server's)
 *   example start | example stop      (the example client MIDlet)
 *   example uninstall | example install   (the phone's service-cam events for it)
 *   call <status>                     (the call status: 4 or 5 hold alerts, 6 ends the call)
 *   display on | display off          (the phone's display, LCDUIUtils)
 *   publish <name> <version>          (a newer version on the update server)
 * From another shell: java standin.XmppServer push <app-id or /node> <title> <payload...>
 */
package standin;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public final class Start
{
    public static final int CONTROL_PORT = XmppServer.PORT + 1;

    private static XmppServer xmpp;
    private static UpdateServer update;

    public static void main(String[] args) throws Exception
    {
        boolean swing = args.length > 0 && args[0].equals("swing");
        String[] emulator = new String[swing ? args.length - 1 : args.length];
        System.arraycopy(args, swing ? 1 : 0, emulator, 0, emulator.length);

        Services.startAll();
        xmpp = XmppServer.start(XmppServer.PORT);
        ProbeServer.start("127.0.0.2", 5222);
        update = new UpdateServer("127.0.0.3", 8080);
        AppManagerStandin.install("ExampleClient", "standin", "1.0.0");
        listen(System.in);
        final ServerSocket control = new ServerSocket(CONTROL_PORT, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread("Start control")
        {
            public void run()
            {
                while(true)
                {
                    try
                    {
                        Socket client = control.accept();
                        PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"), true);
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        for(String line; (line = in.readLine()) != null;)
                            out.println(command(line.trim()));
                        client.close();
                    }
                    catch(IOException e)
                    {
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        System.out.println("stand-ins up; commands: push <app-id or /node> <title>|<payload>, drop, revoke <user>, example start|stop|uninstall|install, call <status>, display on|off, publish <name> <version>");

        if(swing)
            org.microemu.app.Main.main(emulator);
        else
            org.microemu.app.Headless.main(emulator);
    }

    /** Runs the command lines read from in on a thread of their own. */
    private static void listen(final InputStream in)
    {
        Thread thread = new Thread("Start commands")
        {
            public void run()
            {
                try
                {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(in));
                    for(String line; (line = lines.readLine()) != null;)
                    {
                        if(line.trim().length() > 0)
                            System.out.println(command(line.trim()));
                    }
                }
                catch(IOException e)
                {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs one command line and returns what it did. */
    static String command(String line)
    {
        String[] words = line.split("\\s+");
        if(line.equals("example start") || line.equals("example stop"))
        {
            MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite("standin", "ExampleClient");
            if(suite == null)
                return "the example client is not installed (its JAD is not in C:/predefjava/predefappsgames/)";
            if(words[1].equals("start"))
            {
                Launcher.getLauncher().launchMIDlet(suite.getMIDletId(), 1, null, null);
                return "example client started";
            }
            return Launcher.getLauncher().stop("standin", "ExampleClient") ? "example client stopped" : "example client not running";
        }
        if(line.equals("example uninstall"))
        {
            AppManagerStandin.uninstall("ExampleClient", "standin");
            return "example client uninstalled";
        }
        if(line.equals("example install"))
        {
            AppManagerStandin.install("ExampleClient", "standin", "1.0.0");
            return "example client installed";
        }
        if(words[0].equals("call") && words.length == 2 && words[1].matches("[0-9]+"))
        {
            CallHandlingStandin.setCallStatus(Integer.parseInt(words[1]));
            return "call status " + words[1];
        }
        if(words[0].equals("display") && words.length == 2)
        {
            LCDUIUtils.setDisplayActive(Display.getDisplay(MIDletBridge.getCurrentMIDlet()), words[1].equals("on"));
            return "display " + words[1];
        }
        if(words[0].equals("publish") && words.length == 3)
        {
            update.publish(words[1], words[2]);
            return "published " + words[1] + " " + words[2];
        }
        return xmpp.command(line);
    }
}

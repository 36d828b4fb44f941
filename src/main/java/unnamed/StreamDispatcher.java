/*
 * Process-wide holder of one IqStreamHandler and one ElementTreeBuilder, created by init and
 * fetched through getInstance, which returns null until init has run. The iq handler calls back
 * into findListenersFor, which uses the iq's type and first child tag to decide whether the tree
 * builder receives the stanza.
 */
package unnamed;

import java.util.Vector;

public final class StreamDispatcher {
    
    private static StreamDispatcher instance;
    
    private static final String[] serviceNames = {
        "query", "bind", "session", "pubsub",  "si", "auth", "pubkeys"
    };
    
    public static void init(RequestSender engine) {
        instance = new StreamDispatcher(engine);
    }
    
    public static synchronized StreamDispatcher getInstance() {
        return instance;
    }
    
    public final synchronized PatternHandler getStreamHandler() {
        // The same handler is reset and returned on every call, so only one iq stanza can be
        // followed at a time.
        iqHandler.reset();
        return iqHandler;
    }

    private synchronized ElementListener[] findListeners(String targetType, String streamNs,
            String type, String id) {
        Vector senderList = null;

        if (treeListener != null) {
            // Results and errors are always handled, other stanzas only
            // for the known child elements.
            boolean handled;
            // Example: type set with child bind is accepted, while type get with child ping, or
            // with a null child tag, yields null.
            if (!"result".equals(type) && !"error".equals(type)) {
                handled = false;
                for (int i = 0; i < serviceNames.length; i++) {
                    if (serviceNames[i].equalsIgnoreCase(targetType)) {
                        handled = true;
                        break;
                    }
                }
            } else {
                handled = true;
            }

            if (handled) {
                senderList = new Vector();
                senderList.addElement(treeListener);
            }
        }
        
        if (senderList == null) {
            return null;
        }

        // A new array on each call, holding at most the single tree builder.
        ElementListener[] listeners = new ElementListener[senderList.size()];
        senderList.copyInto(listeners);
        return listeners;
    }

    private IqStreamHandler iqHandler;
    private ElementTreeBuilder treeListener;

    private StreamDispatcher(RequestSender engine) {
        treeListener = new ElementTreeBuilder(this);
        iqHandler = new IqStreamHandler(this);
	}

    static ElementListener[] findListenersFor(StreamDispatcher dispatcher, String targetType,
            String streamNs, String type, String id) {
        return dispatcher.findListeners(targetType, streamNs, type, id);
    }
}

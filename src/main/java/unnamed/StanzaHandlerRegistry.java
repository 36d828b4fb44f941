package unnamed;

import java.util.Hashtable;

/**
 * This class is a proxy which matches parsed XML element tag to an actual packet
 * handler and hands this element over to that packet handler.
 */
public final class StanzaHandlerRegistry {
    
    // Handlers for xml elements, key is XML element tag.
    private Hashtable handlers;

    public StanzaHandlerRegistry() {
        // Add packet handlers to hash map.
        handlers = new Hashtable();
        // Keys are bare tag names, so a tag is routed the same whatever its xmlns.
        handlers.put("features", new FeaturesHandler());
        handlers.put("success", new SaslSuccessHandler());
        handlers.put("abort", new SaslAbortHandler());
        handlers.put("challenge", new SaslChallengeHandler());
        handlers.put("response", new SaslResponseHandler());
        handlers.put("proceed", new TlsProceedHandler());
        handlers.put("message", new MessageHandler());
        handlers.put("presence", new PresenceHandler());
        handlers.put("error", new StreamErrorHandler());
        handlers.put("compressed", new CompressionHandler());
    }

    /**
     * Handles stanza element, delegates it to particular packet handler.
     * @param xmlElement xml element to process.
     */
    public final void handleElement(XmlElement xmlElement) {
        PacketHandler handler = (PacketHandler)
                handlers.get(xmlElement.getTag());

        // "failure" has no table entry and is resolved by namespace on each call; the compression
        // namespace selects CompressionHandler, and anything else, including no namespace, selects
        // SaslFailureHandler.
        if ("failure".equals(xmlElement.getTag())) {
            String compressionAttr = xmlElement.getAttribute("xmlns");
            if ("http://jabber.org/protocol/compress".equals(compressionAttr)) {
                handler = new CompressionHandler();
            } else {
                handler = new SaslFailureHandler();
            }
        }
        
        // Tags with no handler are dropped without notice.
        if (handler != null) {
            handler.handle(xmlElement);
        }
    }
}

package unnamed;

/**
 * Handler for compression responses.
 */
final class CompressionHandler extends PacketHandler {
    
    /**
     * Construcst CompressionHandler.
     */
    public CompressionHandler() {
    }
    
    /**
     * Handles compression response element.
     */
    public final boolean handle(XmlElement element) {
        ParseEvent evt;
        // Any other tag, such as a compression "failure", reports event 39.
        if ("compressed".equals(element.getTag())) {
            // 38: stream compressed
            evt = new ParseEvent(38);

            element.getAttribute("xmlns");
        } else {
            // 39: compression failed
            evt = new ParseEvent(39);
        }
        PacketHandler.register(evt);
        // Always returns true.
        return true;
    } // handle

} // class CompressionHandler

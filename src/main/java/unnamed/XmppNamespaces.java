package unnamed;

/**
 * XMPP namespaces.
 */
public final class XmppNamespaces {
    
    /**
	 * XMPP client stream element namespace.
	 */
	public static String clientNamespace;
	
	/**
	 * XMPP server stream element namespace.
	 */
	public static String serverNamespace;
	
	/**
	 * XMPP authentication element namespace.
	 */
	public static String saslNamespace =
			"nokia:xmpp-sasl";
	
	/**
	 * XMPP zlib compression element
	 */
	public static String zlibNamespace =
	        "nokia:xmpp-zlib";
	
	/**
	 * XMPP compression method
	 */
	public static String compressionMethod = 
	        "compressx";
	
	/**
	 * XMPP bind namespace.
	 */
	public static String bindNamespace =
			"nokia:xmpp-bind";
								  
	/**
	 * XMPP stream tag.
	 */
	public static String streamTag = "stream";		  	
}

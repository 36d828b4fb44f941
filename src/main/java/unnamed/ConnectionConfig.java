package unnamed;

/**
 * Structure containing XMPP Connection Configuration information.
 */
public final class ConnectionConfig {

	/** Holds value of property XMPPSettings. */
	private ServerConfig clientInfo;

	/** Holds value of property hostOverride. */
	private String hostOverride = null;

	/** Holds value of property portOverride. */
	private int portOverride = -1;

	/** Holds value of property userInfo. */
	private JabberId userInfo = new JabberId();
	
	/** Holds value of property pendingUserInfo. */
	private JabberId pendingUserInfo = null;
	
	/** Holds value of property resource. */
	private String resource = null;

	/** Holds value of property account. */
	private Account account = null;

	/**
	 * Creates a new instance of ConnectionConfig
	 * 
	 * @param aUserName
	 * @param aPassword
	 * @param aResource
	 * @param aXmppSettings
	 */
	public ConnectionConfig(String aUserName, String aPassword,
			String aResource, ServerConfig aXmppSettings) {
		// The user name, password and resource arguments are not stored; username and resource
		// start null so that they are loaded from the active account on first use.
		clientInfo = aXmppSettings;
		resource = null;
		userInfo.username = null;
		userInfo.domain = clientInfo.getDomain();
		userInfo.resource = null;
	}

	final void setUserInfo(JabberId newUserInfo) {
        if (userInfo != null) {
            RecordReader.objectsEqual(newUserInfo.resource, userInfo.resource);
            RecordReader.objectsEqual(newUserInfo.username, userInfo.username);
        }
        
        // A pending value takes priority over the loaded fields in loadUserInfo.
        pendingUserInfo = newUserInfo;
    }	
	
	public final JabberId getUserInfo() {
		return loadUserInfo(true);
	}
	
	
	/**
	 *  Loads user info from the active account.
	 */
	private JabberId loadUserInfo(boolean allFields) {
	    // Once set, the pending info is returned even when allFields is false, and account loading
	    // is skipped.
	    if (pendingUserInfo != null) {
	        return pendingUserInfo;
	    }
	    
		// Loads at most once: after an account is found, account is non-null and this block does
		// not run again.
		if (allFields && userInfo.username == null && account == null) {
			
			// Load defaults from the active account.
			account = SessionManager.getInstance().
				getActiveEntry();

			if (account == null) {
				// With no active entry, getUserInfo, getUsername and getDomain all throw until an
				// account becomes active.
				throw new IllegalStateException("Username not defined");
			}

			userInfo.username = account.getUsername();
			userInfo.resource = account.getResource();
			
			// For type 2 the username is replaced and resource takes the license key, while
			// userInfo.resource keeps the account resource.
			if (account.getAccountType() == 2) {
				// This account type takes its identity from the product info.
				ProductInfo pi = ProductInfo.getInstance();
				resource = pi.getLicenseKey();
				userInfo.username = pi.getFullIdentity();
			}
		}
		return userInfo;
	}

	public final int getAccountType() {
		// -1 until a user info lookup has loaded the account.
		return account != null ? account.getAccountType() : -1;
	}
	
	public final Account getAccount() {
	    return account;
	}

	public final int getAccountKey() {
		// Throws NullPointerException if called before the account is loaded.
		return account.getAccountId();
	}

	public final String getUsername() {
		return loadUserInfo(true).username;
	}

	public final String getUserResource() {
		return loadUserInfo(true).resource;
	}

	public final String getResource() {
		return resource;
	}


	/**
	 *
	 *
	 * @param   aHostname
	 *          host name or ip address to connect to the XMPP server.
	 */
	public final void setHost(String aHostname) {
		this.hostOverride = aHostname;
	}

	/**
	 *
	 * @param   aPort
	 *          port number to connect to the XMPP server.
	 */
	public final void setPort(int aPort) {
		this.portOverride = aPort;
	}


	/**
	 * @return Returns the hostUrl.
	 */
	public final String getUrl() {
		StringBuffer url = new StringBuffer();

	    String hostName = clientInfo.getXmppHost();
	    int portNumber = clientInfo.getXmppPort();

	    // A host override also replaces the port, so without setPort the URL ends in ":-1".
	    if (hostOverride != null) {
	        hostName = this.hostOverride;
	        portNumber = this.portOverride;
	    }

	    if (clientInfo.isSecure()) {
	        url.append("ssl://");
	    } else {
	        url.append("socket://");
	    }

	    url.append(hostName);
	    url.append(":").append(portNumber);

		return url.toString();
	}

	/**
	 * Getter for property XMPPSettings.
	 * @return Value of property XMPPSettings.
	 */
	public final ServerConfig getClientInfo() {
		return this.clientInfo;
	}

	

}

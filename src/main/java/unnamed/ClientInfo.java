/*
 * Immutable value describing a client application by application id, service id, a visibility
 * value and a flag for required user authentication. The constructor rejects null ids, so equals,
 * hashCode and toString can use both strings without null checks. equals and hashCode read the
 * same four fields, which keeps instances usable as hash keys.
 */
package unnamed;

/**
 * Describes an xmpp client application.
 */
public class ClientInfo {
	
    private final String appId;
    private final String serviceId;
    private final int visibility;
    private final boolean requireUserAuthentication;

    public ClientInfo(String serviceName, String applicationId,
            int visibility, boolean requireAuth) {
        // Either id being null throws a NullPointerException with no message, before any field is
        // set.
        if (applicationId == null || serviceName == null) {
            throw new NullPointerException();
        }
        this.serviceId = serviceName;
        this.appId = applicationId;
        // The given visibility is not used; it is always 1.
        this.visibility = 1;
        this.requireUserAuthentication = requireAuth;
    }

    public final boolean isRequireUserAuthentication() {
        return requireUserAuthentication;
    }

    public final String getVisibility() {
        return serviceId;
    }

    public final String getAppId() {
        return appId;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("XmppClientInfo[");
        sb.append("appId").append("=").append(appId).append(",");
        sb.append("serviceId").append("=").append(serviceId).append(",");
        sb.append("visibility").append("=").append(visibility).append(",");
        sb.append("requireUserAuthentication").append("=").append(
                requireUserAuthentication);
        sb.append("]");
        return sb.toString();
    }

    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if (other.getClass() == ClientInfo.class) {
            // Reached only when the class is exactly ClientInfo, so a subclass instance never
            // equals a ClientInfo, even with identical fields.
            ClientInfo otherInfo = (ClientInfo) other;

            if (otherInfo.visibility == visibility
                && otherInfo.appId.equals(appId)
                && otherInfo.serviceId.equals(serviceId)
                && this.requireUserAuthentication ==
                otherInfo.requireUserAuthentication) {
                return true;
            }
        }
        return false;

    }

    public int hashCode() {
        // Combines the fields with multiplier 31. With visibility 1 and authentication required,
        // the steps are h = appId hash, h = 31h + serviceId hash, h = 31h + 1, h = 31h + 1.
        int result = appId.hashCode();
        result = 31 * result + serviceId.hashCode();
        result = 31 * result + visibility;
        result = 31 * result + (requireUserAuthentication ? 1 : 0);
        return result;
    }

}

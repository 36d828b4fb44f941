/*
 * Describes a WebApp push registration: base registration data plus display name, icon path,
 * launch parameter, launcher path, launcher MIDlet name and vendor, and a last-used time. An
 * instance comes either from the full constructor or from the empty one, filled afterwards by
 * readFields. readFields must read in exactly the order writeFields writes, base fields first.
 * Matching works against the launcher MIDlet name and vendor, or through the base class via
 * matchesBase. toString renders base and own fields together.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An entry in the list of registered WebApp push clients. 
 */

public class WebAppRegistration extends PushRegistration implements Streamable {
    private String displayName;

    private String applicationIconPath;

    private String launchParameter;
    
    /**
     * Defaults to "N/A", so an empty instance has a non-null launcher path before readFields runs,
     * while the other strings stay null.
     */
    private String launcherPath = "N/A";

    private String launcherMidletName;

    private String launcherMidletVendor;

    private long lastUsedDate;

    
    /**
     * Creates an empty registration, to be filled by 
     * {@link #readFields(java.io.DataInput)}.
     */
    public WebAppRegistration() {
    }

    /**
     * Creates a registration; the first nine arguments go to the base class.
     */ 
    public WebAppRegistration(String midletName, String pushHandlerTypeStr,
            String localizedMidletName, String indexUri, int handlerType,
            String groupId, String agentId, boolean canUpdateBadge,
            String displayName, String applicationIconPath, 
            String launchParameter, String launcherPath,
            String launcherMidletName, String launcherMidletVendor,
            long lastUsedDate, String tag)
            throws IOException {
        // Passes the first eight arguments plus the last one, tag, to the base class; displayName
        // through lastUsedDate are kept in this class.
        super(midletName, pushHandlerTypeStr, localizedMidletName, indexUri, handlerType, groupId, agentId,
                canUpdateBadge, tag);
        this.displayName = displayName;
        this.applicationIconPath = applicationIconPath;
        this.launchParameter = launchParameter;
        this.launcherPath = launcherPath;
        this.launcherMidletName = launcherMidletName;
        this.launcherMidletVendor = launcherMidletVendor;
        this.lastUsedDate = lastUsedDate;
    }

    /**
     * Returns displayName rather than the localizedMidletName argument handed to the base
     * constructor.
     */
    public final String getLocalizedMidletName() {
        return displayName;
    }

    public final String getApplicationIconPath() {
        return applicationIconPath;
    }

    public final String getLaunchParameter() {
        return launchParameter;
    }
    
    public final String getLauncherMidletName() {
        return launcherMidletName;
    }

    public final String getLauncherMidletVendor() {
        return launcherMidletVendor;
    }

    public final String getLauncherPath() {
        return launcherPath;
    }

    public final long getLastUsedDate() {
        return lastUsedDate;
    }

    public final void setLastUsedDate(long value) {
        lastUsedDate = value;
    }

    /**
     * Always 2 for this class.
     */
    public final int getRegistrationKind() {
        return 2;
    }
    
    public final void setLaunchParameter(String updatedDynamicEntry) {
    	launchParameter = updatedDynamicEntry;
    }

    /**
     * Checks the launcher MIDlet name and vendor against this registration.
     * @return false if the given name is blank, else true if both name and 
     * vendor equal this registration's.
     */
    public final boolean matchesMidlet(String launcherMidletName, String launcherMidletVendor) {
    	// A name that MiscUtils.isBlank reports as blank never matches, even against a stored
    	// blank name.
    	if (MiscUtils.isBlank(launcherMidletName))
    		return false;
        // Name and vendor must both match, so equal names with different vendors fail.
        return (RecordReader.objectsEqual(this.launcherMidletName, launcherMidletName) && RecordReader.objectsEqual(
                this.launcherMidletVendor, launcherMidletVendor));
    }
    
    /**
     * Applies the base class's match to the two given strings.
     */    
    public final boolean matchesBase(String midlet, String pushHandlerStr) {
    	// Exposes the base class's matchesMidlet, since this class's matchesMidlet with the same
    	// parameters replaces it for its instances.
    	return super.matchesMidlet(midlet, pushHandlerStr);
    }

    public boolean equals(Object oo) {
        if (oo == this)
            return true;
        // Requires this exact class, so subclasses and other registration kinds are never equal;
        // the field comparison is left to isSameAs.
        if (oo == null || oo.getClass() != WebAppRegistration.class)
            return false;
        return this.isSameAs((PushRegistration) oo);
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("WebAppRegistration[");
        // Base fields come first, then this class's fields, all inside one bracket pair.
        super.appendFields(sb);
        this.appendFields(sb);
        sb.append("]");
        return sb.toString();
    }
    
    final void appendFields(StringBuffer sb) {
        // canUpdateBadge is a field inherited from the base class.
        sb.append("canUpdateBadge="); sb.append(this.canUpdateBadge); sb.append(',');
        sb.append("displayName="); sb.append(this.displayName); sb.append(',');
        sb.append("applicationIconPath="); sb.append(this.applicationIconPath); sb.append(',');
        sb.append("launchParameter="); sb.append(this.launchParameter); sb.append(',');
        sb.append("launcherPath="); sb.append(this.launcherPath); sb.append(',');
        sb.append("launcherMidletName="); sb.append(this.launcherMidletName); sb.append(',');
        sb.append("launcherMidletVendor="); sb.append(this.launcherMidletVendor); sb.append(',');
        // Last entry, so no trailing comma before the closing bracket.
        sb.append("lastUsedDate="); sb.append(this.lastUsedDate); 
    }
    
    /**
     * Reads the base fields, then seven values in writeFields order; changing one order without
     * the other misaligns every later field.
     */
    public final void readFields(DataInput in) throws IOException {
        super.readFields(in);
        this.displayName = in.readUTF();
        this.applicationIconPath = in.readUTF();
        this.launchParameter = in.readUTF();
        this.launcherPath = in.readUTF();
        this.launcherMidletName = in.readUTF();
        this.launcherMidletVendor = in.readUTF();
        this.lastUsedDate = in.readLong();        
    }
    
    /**
     * writeUTF throws NullPointerException for a null string and UTFDataFormatException when a
     * string encodes to more than 65535 bytes.
     */
    public final void writeFields(DataOutput out) throws IOException {
        super.writeFields(out);
        out.writeUTF(this.displayName);
        out.writeUTF(this.applicationIconPath);
        out.writeUTF(this.launchParameter);
        out.writeUTF(this.launcherPath);
        out.writeUTF(this.launcherMidletName);
        out.writeUTF(this.launcherMidletVendor);
        out.writeLong(this.lastUsedDate);
    }
	
}

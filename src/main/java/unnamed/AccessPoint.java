/*
 * Decodes one access-point record from a DataDecoder, keeping its name and two nested lists:
 * setting groups and bearer settings. The decoder reads strictly in sequence, so the order of
 * getStart, getString, getBoolean and getEnd calls must match the incoming data field for field;
 * values left unassigned are read only to move past them. Each nested list is gathered in a Vector
 * until getType returns 16 or a read fails, and is then copied into an array. Bearer entries are
 * handed to BearerSettings.decode, which continues from the decoder's current position.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;
import java.util.Vector;

public final class AccessPoint
{

    public final void decode(DataDecoder datadecoder)
        throws IOException
    {
        datadecoder.getStart(14);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        // Only the fifth string of the header is kept; the strings around it are read just to
        // advance the stream.
        name = datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getBoolean();
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getString(10);
        datadecoder.getStart(16);
        final Vector vector = new Vector();
        for(int i = datadecoder.getType(); i != 16;)
			try
            {
                SettingGroup settingGroup = new SettingGroup();
                DataDecoder _tmp = datadecoder;
                datadecoder.getStart(14);
                datadecoder.getString(10);
                datadecoder.getString(10);
                datadecoder.getString(10);
                datadecoder.getEnd(14);
                vector.addElement(settingGroup);
                i = datadecoder.getType();
            }
			catch (IOException _ex) {
				// A read failure ends the list early, keeps the entries collected so far and goes
				// on to close the list.
				break;
			} 
        datadecoder.getEnd(16);
        settingGroups = new SettingGroup[vector.size()];
        vector.copyInto(settingGroups);
        datadecoder.getStart(16);
        final Vector vector1 = new Vector();
        for(int j = datadecoder.getType(); j != 16;)
            try
            {
                BearerSettings bearersettings = new BearerSettings();
                bearersettings.decode(datadecoder);
                vector1.addElement(bearersettings);
                j = datadecoder.getType();
            }
            catch(IOException _ex) {
				break;
			} 
		
        datadecoder.getEnd(16);
        bearerSettings = new BearerSettings[vector1.size()];
        vector1.copyInto(bearerSettings);
        datadecoder.getEnd(14);
    }

    public String name;
    private SettingGroup[] settingGroups;
    private BearerSettings bearerSettings[];

    public AccessPoint()
    {
        // Starts as an empty string, so name is never null before decode runs.
        this.name = "";
    }
	
}

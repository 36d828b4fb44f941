/*
 * Describes one server configuration and parses configurations from a line-based text format.
 * readConfigs reads "key: value" lines: the keys default and envSelected go into a ServerDefaults,
 * and every other key becomes a ServerConfig built from a semicolon-separated value. writeDefaults
 * writes only the two default lines back in that same format. Both constructors derive a stack
 * name from the mbHost labels. No method of this class changes an instance after construction, and
 * configurations are matched by name.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ServerConfig {

        private String name;
        private String domain;
        private String xmppHost;
        private int xmppPort;
        private String mbHost;
        private boolean secure;
        private boolean useZlib;
        private String activeMCC = null;
        private String dabs = null;
        private String dabpRealm = null;
        private String stackName = "";

        /**
         * Copies every field except stackName, which is rebuilt from mbHost below, starting from
         * its empty initial value instead of being appended to.
         */
        public ServerConfig(ServerConfig other) {
                this.name = other.name;
                this.xmppHost = other.xmppHost;
                this.xmppPort = other.xmppPort;
                this.domain = other.domain;
                this.mbHost = other.mbHost;
                this.secure = other.secure;
                this.useZlib = other.useZlib;
                this.activeMCC = other.activeMCC;
                this.isRndEnv = other.isRndEnv;
                this.dabs = other.dabs;
                this.dabpRealm = other.dabpRealm;
                String[] labels;

                int count;
                // stack name: mbHost labels in reverse order followed by "stack"
                if((count = (labels = MiscUtils.split(this.mbHost, '.')).length) > 0) {
                        while(count-- > 0) {
                                this.stackName = this.stackName + labels[count] + ".";
                        }

                        this.stackName = this.stackName + "stack";
                }
        }

        /**
         * Parses one spec of ten semicolon-separated fields in this order: xmppHost, xmppPort,
         * domain, mbHost, secure, useZlib, activeMCC, isRndEnv, dabs, dabpRealm. Fewer fields
         * throw ArrayIndexOutOfBoundsException and a non-numeric port throws
         * NumberFormatException; readConfigs catches both and drops the line.
         */
        private ServerConfig(String configName, String spec) {

            String[] parts = TextUtils2.split(spec, ';');
            this.name = configName.trim();
            this.xmppHost = parts[0].trim();
            this.xmppPort = Integer.parseInt(parts[1].trim());
            this.domain = parts[2].trim().intern();
            this.mbHost = parts[3].trim();
            // Only the exact text true, after trimming, gives true; any other value, including
            // TRUE, gives false.
            this.secure = "true".equals(parts[4].trim());
            this.useZlib = "true".equals(parts[5].trim());
            this.activeMCC = parts[6].trim();
            // An asterisk or blank MCC becomes null, so the MCC lookup in resolveActiveConfig
            // never picks this configuration.
            if("*".equals(this.activeMCC) || MiscUtils.isBlank(this.activeMCC)) {
                this.activeMCC = null;
            }

            this.isRndEnv = "true".equals(parts[7].trim());
            this.dabs = parts[8].trim().intern();
            this.dabpRealm = parts[9].trim();
            // A blank realm falls back to the dabs value, so getDabpRealm is blank only when dabs
            // is blank too.
            if(MiscUtils.isBlank(this.dabpRealm)) {
                this.dabpRealm = this.dabs;
            }

            String[] labels;

            int count;
            // count runs from the last label down to the first, so labels x, y, z yield the stack
            // name z.y.x.stack.
            if((count = (labels = MiscUtils.split(this.mbHost, '.')).length) > 0) {
                while(count-- > 0) {
                    this.stackName = this.stackName + labels[count] + ".";
                }

                this.stackName = this.stackName + "stack";
            }

        }

        public final String getActiveMCC() {
            return this.activeMCC;
        }

        public final String getName() {
            return this.name;
        }

        public final String getXmppHost() {
            return this.xmppHost;
        }

        public final int getXmppPort() {
            return this.xmppPort;
        }

        public final String getMbHost() {
            return this.mbHost;
        }

        public final boolean isSecure() {
            return this.secure;
        }

        public final boolean isUseZlib() {
            return this.useZlib;
        }

        public final boolean isRndEnv() {
            return this.isRndEnv;
        }

        public final String getDomain() {
            return this.domain;
        }

        public final String getDabs() {
            return this.dabs;
        }

        public final String getDabpRealm() {
            return this.dabpRealm;
        }

        public final String getStackName() {
            return this.stackName;
        }

        /**
         * Writes only the non-null default names, as "default: " and "envSelected: " lines that
         * readConfigs reads back into a ServerDefaults; no ServerConfig lines are written.
         */
        static final void writeDefaults(OutputStream output, ServerDefaults defaults, Vector configs) throws IOException {
            if(defaults != null) {
                if(defaults.defaultName != null) {
                    output.write(("default: " + defaults.defaultName + "\n").getBytes("UTF-8"));
                }

                if(defaults.envSelectedName != null) {
                    output.write(("envSelected: " + defaults.envSelectedName + "\n").getBytes("UTF-8"));
                }
            }

        }

        /**
         * Returns a two-element array: index 0 is a new ServerDefaults, and index 1 is the given
         * Vector (or a new one when null) with parsed configurations appended or replaced. Blank
         * lines and lines starting with # are ignored, and a line that throws while parsing is
         * skipped without stopping the read.
         */
        static final Object[] readConfigs(InputStream input, Vector configs) throws IOException {
            ServerDefaults defaults = new ServerDefaults();
            if(configs == null) {
                configs = new Vector();
            }

            String encoding = "UTF-8";
            LineReader reader = new LineReader(input, encoding, 1024);

            String line;
            while((line = reader.readLine()) != null) {
                if((line = line.trim()).length() != 0 && !line.startsWith("#")) {

                    try {
                        boolean handled = true;
                        int colon;
                        // The key is the text before the first separator and the value is the
                        // rest, both trimmed. A line without the separator makes indexOf return
                        // -1, so substring throws and the catch below skips the line.
                        String key = line.substring(0, colon = line.indexOf(58)).trim();
                        String value = line.substring(colon + 1).trim();
                        if("default".equals(key)) {
                            defaults.defaultName = value;
                        } else if("envSelected".equals(key)) {
                            defaults.envSelectedName = value;
                        } else {
                            handled = false;
                        }

                        // any other key is a server configuration; a later one replaces an earlier one of the same name
                        if(!handled) {
                            ServerConfig config = new ServerConfig(key, value);
                            int index;
                            // Replacing in place keeps the position of the first entry with that
                            // name, so order follows first appearance while content follows the
                            // last.
                            if((index = indexOfName(key, configs)) != -1) {
                                configs.setElementAt(config, index);
                            } else {
                                configs.addElement(config);
                            }
                        }
                    } catch (Exception e) {
                        // malformed lines are skipped
                    }

                }
            }

            return new Object[]{defaults, configs};
        }


        /**
         * Linear search by exact name; returns -1 when no configuration has that name.
         */
        private static int indexOfName(String configName, Vector configs) {
            int index = 0;

            ServerConfig config;
            while(index < configs.size()) {
                config = (ServerConfig)configs.elementAt(index);
                if(config.name.equals(configName)) {
                    return index;
                }

                ++index;
            }

            return -1;
        }

        public final String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ServerConfig[");
            buffer.append("name=").append(this.name).append(", ");
            buffer.append("domain=").append(this.domain).append(", ");
            buffer.append("xmppHost=").append(this.xmppHost).append(", ");
            buffer.append("xmppPort=").append(this.xmppPort).append(", ");
            buffer.append("mbHost=").append(this.mbHost).append(", ");
            buffer.append("useZlib=").append(this.useZlib).append(", ");
            buffer.append("activeMCC=").append(this.activeMCC).append(", ");
            buffer.append("isRndEnv=").append(this.isRndEnv).append(", ");
            buffer.append("dabs=").append(this.dabs).append(", ");
            buffer.append("dabpRealm=").append(this.dabpRealm);
            buffer.append("]");
            return buffer.toString();
        }

        /**
         * True only for a non-null other whose name equals this one per RecordReader.objectsEqual;
         * all other fields are ignored.
         */
        public final boolean matchesName(ServerConfig other) {
            if(other != null && RecordReader.objectsEqual(other.name, this.name)) {
                return true;
            } else {
                return false;
            }
        }

        private boolean isRndEnv;
}

/*
 * Static helpers that write and read subscription lists, channel items, affiliations, payloads and
 * channel configuration through the named-field ConvBEB writer and reader. Each write method has a
 * read counterpart that expects the same field names in the same order, so changing one side
 * requires the same change on the other. Lists start with a list_len short followed by their
 * entries, and a null array is written as a zero-length list.
 */
package unnamed;

import java.io.IOException;

public final class SubscriptionXml {
    private SubscriptionXml() {}

    public static void writeSubscriptions(ConvBEBWriter writer, Subscription[] subs, boolean needChannelId) {
        int m=0;
        if(subs == null) {
            writer.writeShort("list_len", (short)0);
        } else {
            // The cast keeps only the low 16 bits, so a length above 32767 is written as a
            // different number; 40000, for example, becomes -25536, and readSubscriptions would
            // then try to create an array of negative size, which throws
            // NegativeArraySizeException.
            writer.writeShort("list_len", (short)subs.length);
            for(;m<subs.length;m++) {
                final Subscription s = subs[m];
                JidIo.writeJid("jid", writer, s.subscriber);
                writer.writeString("application", s.app);
                writer.writeString("to_mod", s.mod);
                writer.writeShort("state", s.state);
                // The channel path follows each entry only when needChannelId is true, so the
                // reader has to use the same flag.
                if (needChannelId) {
                    writeChannelPath(writer, s.channel);
                }
            }
        }
    }

    public static Subscription[] readSubscriptions(ConvBEBReader reader) {
        final short n = reader.expectName("list_len").getShort();
        final Subscription[] array = new Subscription[n];
        for(int x=0;x<array.length;x++) {
            // Always reads entries without a channel path, so it matches lists written with
            // needChannelId false, and each Subscription gets a null channel.
            final Subscription s = readSubscription(reader, false);
            array[x] = s;
        }
        return array;
    }

    /**
     * Reads the same four fields as readSubscription without a path, taking the channel from the
     * caller instead of the stream.
     */
    public static Subscription readSubscriptionOnChannel(ConvBEBReader reader, ResourcePath channelId) {
        Jid jid = JidIo.readJid("jid", reader);
        String application = reader.expectName("application").getString();
        String toMod = reader.expectName("to_mod").getString();
        short state = reader.expectName("state").getShort();
        return new Subscription(jid, application, toMod, state, channelId);
    }

    public static Subscription readSubscription(ConvBEBReader reader, boolean needChannelId) {
        Jid jid = JidIo.readJid("jid", reader);
        String application = reader.expectName("application").getString();
        String toMod = reader.expectName("to_mod").getString();
        short state = reader.expectName("state").getShort();
        ResourcePath channelId = null;
        if (needChannelId) {
            channelId = readChannelPath(reader);
        }
        return new Subscription(jid, application, toMod, state, channelId);
    }

    public static void writeItems(ConvBEBWriter writer, ResourceKey[] ids) {
        int m=0;
        if(ids == null) {
            writer.writeShort("list_len", (short)0);
        } else {
            writer.writeShort("list_len", (short)ids.length);
            for(;m<ids.length;m++) {
                final ResourceKey n = ids[m];
                writeChannelPath(writer, n.getPath());
                writer.writeUtf16String("name", n.getLabel());
                // Written as an unsigned short; readItem reads it back as an int and narrows it to
                // short, so a kind of 65535 comes back as -1.
                writer.writeUShort("type", n.getKind());
            }
        }
    }

    public static ResourceKey readItem(ConvBEBReader reader) {
        ResourcePath path = readChannelPath(reader);
        String name = FieldReader.readPrimary("name", reader);
        short type = (short)reader.expectName("type").getInt();
        return new ResourceKey(path, name, type);
    }

    public static void writeAffiliations(ConvBEBWriter writer, TypedName[] affiliations) {
        int m=0;
        if(affiliations == null) {
            writer.writeShort("list_len", (short)0);
        } else {
            writer.writeShort("list_len", (short)affiliations.length);
            for(;m<affiliations.length;m++) {
                final TypedName a = affiliations[m];
                JidIo.writeJid("jid", writer, a.name);
                writer.writeShort("affiliation_type", a.type);
            }
        }
    }

    public static TypedName[] readAffiliations(ConvBEBReader reader) {
        final short n = reader.expectName("list_len").getShort();
        final TypedName[] array = new TypedName[n];
        for(int x=0;x<array.length;x++) {
            final TypedName a = readAffiliation(reader);
            array[x] = a;
        }
        return array;
    }

    public static TypedName readAffiliation(ConvBEBReader reader) {
        Jid jid = JidIo.readJid("jid", reader);
        short affiliationType = reader.expectName("affiliation_type").getShort();
        return new TypedName(jid, affiliationType);
    }

    public static void writePayload(ConvBEBWriter writer, Payload payload) {
        // A haspayload flag precedes the payload; when it is false nothing else is written, and
        // readPayload returns null.
        writer.writeBoolean("haspayload", payload != null);

        if(payload != null) {
            // The order here is content, type, encoding, unlike ChannelMessage's binary form,
            // which stores type first.
            writer.writeUtf16String("content", payload.payload);
            writer.writeUtf16String("type", payload.type);
            writer.writeUtf16String("encoding", payload.encoding);
        }
    }

    public static Payload readPayload(ConvBEBReader reader) {
        Payload payload = null;

        if(reader.expectName("haspayload").getBoolean()) {
            String content  = reader.expectName("content").getText();
            String type     = reader.expectName("type").getText();
            String encoding = reader.expectName("encoding").getText();
            // Payload's constructor throws NullPointerException if content is null.
            payload = new Payload(content, type, encoding);
        }
        return payload;
    }

    public static void writeChannelConfig(ConvBEBWriter writer, ParseOptions options) {
        writer.startStruct("channel_conf");

        // Maps ParseOptions fields to config names: mode to type, label to title, depth to
        // pub_access_model, type to sub_access_model, and options, aliases and tags to
        // publish_apps, blocked_apps and subscribe_apps.
        writer.writeShort("type", options.mode);
        writer.writeUtf16String("title", options.label);
        writer.writeUtf16String("description", options.description);

        writer.writeShort("pub_access_model", options.depth);
        writer.writeShort("sub_access_model", options.type);

        writer.writeStringArray("publish_apps", options.options);
        writer.writeStringArray("blocked_apps", options.aliases);
        writer.writeStringArray("subscribe_apps", options.tags);

        writer.endStruct();
    }

    public static ParseOptions readChannelConfig(ConvBEBReader reader) throws IOException, ProtocolException {
        ParseOptions config = new ParseOptions();
        reader.expectNamed("channel_conf", 14);

        // Fields are read back in write order, with the three short values going through their
        // setters rather than direct assignment.
        config.setMode(reader.expectName("type").getShort());
        config.label = FieldReader.readPrimary("title", reader);
        config.description = FieldReader.readPrimary("description", reader);
        config.setDepth(reader.expectName("pub_access_model").getShort());
        config.setType(reader.expectName("sub_access_model").getShort());
        config.options = (String[])reader.expectName("publish_apps").getArray(10);
        config.aliases = (String[])reader.expectName("blocked_apps").getArray(10);
        config.tags = (String[])reader.expectName("subscribe_apps").getArray(10);

        // Consumes one more element after the last array, pairing with the endStruct written by
        // writeChannelConfig, so the reader ends up past the struct.
        reader.readNext();
        return config;
    }

    public static final void writeChannelPath(ConvBEBWriter writer, ResourcePath path) {
        // A null path throws NullPointerException here, so callers must pass a path;
        // ChannelMessage.writeTo writes its own path and handles null there.
        writer.writeUtf16String("channel_path", path.toString());
    }

    public static final ResourcePath readChannelPath(ConvBEBReader reader) {
        return new ResourcePath(reader.expectName("channel_path").getText());
    }

    public static String readMessageId(ConvBEBReader reader) {
        return reader.expectNamed("msg_id", 10).getString();
    }

    public static final String readAppId(ConvBEBReader reader) {
        String v = reader.expectName("app_id").getString();
        // A value that MiscUtils.isBlank accepts is returned as null, so callers see either null
        // or the id as read.
        if (MiscUtils.isBlank(v)) {
            return null;
        }
        return v;
    }

    public static final String readServiceId(ConvBEBReader reader) {
        return reader.expectName("service_id").getString();
    }

    public static final void writeAppId(ConvBEBWriter writer, String appId) {
        writer.writeString("app_id", appId);
    }

    public static final String readToMod(ConvBEBReader reader) {
        return reader.expectName("to_mod").getString();
    }

    /**
     * version is indexed at 0 and 1. An array shorter than two throws
     * ArrayIndexOutOfBoundsException once version[0] equals major.
     */
    public static boolean isVersionAtLeast(int major, int minor, int[] version) {
        // Check version
        if (version[0] < major || (version[0] == major && version[1] < minor))
            return false;

        // Only an equal major compares minors: against 2.2, {3, 0} passes, {2, 1} fails and {1, 9}
        // fails on the major.
        return true;
    }
}

package unnamed;

/**
 * <p>
 * Converts between {@link ParseOptions} instances and PubSub node
 * configuration forms, and builds the related PubSub requests.
 * </p>
 */
public final class NodeConfigs {
	/**
	 * Parallel to listCodes: the name at index i maps to the code at the same index, so "roster"
	 * maps to 3. Reordering one array without the other changes what is sent and parsed.
	 */
	private static final String[] listNames = {
		"open",
		"roster",
		"whitelist"
	};

	private static final short[] listCodes = {
		1,
		3,
		4
	};

	/** Adds the connection information of the sender's configuration to an IQ. */
	static void writeAccess(RequestSender sender, IqRequest iq) {
		writeAccessInfo(sender.getConnectionConfig(), iq);
	}

	/**
	 * <p>
	 * Adds connection information to an IQ.
	 * </p>
	 *
	 * @param cfg current ConnectionConfig
	 * @param iq IQ to configure
	 */
	private static void writeAccessInfo(ConnectionConfig cfg, IqRequest iq) {
		iq.setTo(cfg.getClientInfo().getDomain());
		iq.setFrom(cfg.getUserInfo().format(true));
	}

	/**
	 * <p>
	 * Builds a PubSub request for a node, with an optional configuration form.
	 * </p>
	 *
	 * @param cfg current connection configuration
	 * @param min node configuration (may be null)
	 * @param nodePath destination node path
	 * @param client client whose app ID is added
	 * @return PubSub node request
	 */
	static PubSubIq buildConfigRequest(ConnectionConfig cfg, ParseOptions min, ResourcePath nodePath, ClientInfo client) {
		ExtensionHolder ex = null;

		// With null options the request carries no configuration form.
		if (min != null) {
			ex = toNodeConfigForm(min);
		}

		String path = nodePath.toString();

		PubSubIq pubSub = SafeFileWriter.newSecondaryRecord(null, null, 2);
		pubSub.createNode = path;
		pubSub.configure = ex;
		writeAccessInfo(cfg, pubSub);
		addNamespaces(pubSub.getExtensions(), client);

		return pubSub;
	}

	/**
	 * <p>
	 * Builds a PubSub owner request carrying new node options.
	 * </p>
	 *
	 * @param cfg current connection configuration
	 * @param min new options
	 * @param nodePath destination path
	 * @param client client whose app ID is added
	 * @return PubSub owner request
	 */
	static PubSubOwnerIq buildConfigEvent(ConnectionConfig cfg, ParseOptions min, ResourcePath nodePath, ClientInfo client) {
		String path = nodePath.toString();
		// Unlike buildConfigRequest, options are required here; null min throws
		// NullPointerException in toNodeConfigForm.
		ExtensionHolder extensions = toNodeConfigForm(min);

		PubSubOwnerIq pubsub = SafeFileWriter.newRecord(null, null, 2);

		ConfigureNode configure = new ConfigureNode();
		configure.node = path;
		configure.options = extensions;

		pubsub.configure = configure;
		writeAccessInfo(cfg, pubsub);
		addNamespaces(pubsub.getExtensions(), client);

		return pubsub;
	}

	/**
	 * <p>
	 * Builds a PubSub owner request for a node.
	 * </p>
	 *
	 * @param cfg current connection
	 * @param nodePath target node
	 * @param client client whose app ID is added
	 * @return PubSub owner request
	 */
	static PubSubOwnerIq buildStringEvent(ConnectionConfig cfg, ResourcePath nodePath, ClientInfo client) {
		String path = nodePath.toString();

		PubSubOwnerIq pubSub = SafeFileWriter.newRecord(null, null, 2);
		pubSub.deleteNode = path;

		writeAccessInfo(cfg, pubSub);
		addNamespaces(pubSub.getExtensions(), client);

		return pubSub;
	}

	/**
	 * <p>
	 * Convert a {@link ParseOptions} instance to a PubSub configuration
	 * form that can be submitted.
	 * </p>
	 *
	 * @param min Node options to convert
	 * @return form
	 */
	private static ExtensionHolder toNodeConfigForm(ParseOptions min) {
		ExtensionHolder ex = new ExtensionHolder();

		// Added before any other field, so FORM_TYPE is always the first element. It is also the
		// only field given a typeCode here.
		FormField ffType = createField("FORM_TYPE", "http://ovi.com/protocols/mb#node_config");
		ffType.typeCode = 3;
		ex.event.add(ffType);

		// lookupName runs before addField's null check, so an unmapped type or depth aborts the
		// whole form even though the text fields are optional.
		addField("mb#subscribe_access_model", lookupName(min.type), ex);
		addField("mb#publish_access_model", lookupName(min.depth), ex);
		addField("pubsub#title", min.label, ex);
		addField("pubsub#description", min.description, ex);

		int type = min.mode;
		// Any mode other than 1 is sent as a leaf node
		String nodeType = "leaf";

		switch (type) {
			case 1:
				nodeType = "collection";
				break;
		}

		addField("pubsub#node_type", nodeType, ex);

		// A null array adds no field and reads back as null. An empty array adds a field with no
		// values and reads back as an empty array.
		addListField("mb#apps_subscribe", min.tags, ex);
		addListField("mb#apps_publish", min.options, ex);
		addListField("mb#apps_banned", min.aliases, ex);
		ex.event.kind = 4;

		return ex;
	}

	/**
	 * <p>
	 * Translates a PubSub configuration form into a {@link ParseOptions}
	 * instance.
	 * </p>
	 *
	 * @param event Form to translate
	 * @return ParseOptions equivalent to the form
	 */
	static ParseOptions parseNodeConfig(BaseEvent event) {
		ParseOptions min = new ParseOptions();

		min.setType(lookupCode(event.getValue("mb#subscribe_access_model")));
		min.setDepth(lookupCode(event.getValue("mb#publish_access_model")));
		min.label = event.getValue("pubsub#title");
		min.description = event.getValue("pubsub#description");

		// toAccessCode accepts only 0 or 1. The mode values that survive a round trip through the
		// form are therefore exactly 0 and 1, since every other mode is written as "leaf".
		int nodeType = BitReader.parseNodeType(event.getValue("pubsub#node_type"));
		min.setMode(toAccessCode(nodeType));

		min.tags = parseList("mb#apps_subscribe", event);
		min.options = parseList("mb#apps_publish", event);
		min.aliases = parseList("mb#apps_banned", event);

		return min;
	}

	/**
	 * <p>
	 * Extracts a string array for a list field.
	 * </p>
	 *
	 * @param name Field to extract
	 * @param form Form containing field
	 * @return array (or null)
	 */
	private static String[] parseList(String name, BaseEvent form) {
		FormField field = form.getField(name);

		if (field == null) {return null;}

		java.util.Vector mark = field.values;

		// A field with no value vector is treated the same as a missing field.
		if (mark == null) {return null;}

		String[] out = new String[mark.size()];
		mark.copyInto(out);

		return out;
	}

	/**
	 * <p>
	 * Adds a list-field to a form.
	 * </p>
	 *
	 * @param name Name of the field to add
	 * @param val Value for the field
	 * @param form Form to add to
	 */
	private static void addListField(String name, String[] val, ExtensionHolder form) {
		if (val == null) {return;}

		FormField field = new FormField();
		java.util.Vector v = new java.util.Vector(val.length);

		for (int pos = 0; pos < val.length; pos++) {
			v.addElement(val[pos]);
		}

		field.values = v;
		field.variable = name;
		form.event.add(field);
	}

	/**
	 * <p>
	 * Converts an access-model name into its code.
	 * </p>
	 *
	 * @param code Name to convert
	 * @return Code value
	 * @throws IllegalArgumentException If the name is unknown
	 */
	private static short lookupCode(String code) {
		int tmp;

		// Matching ignores case, so "ROSTER" gives 3. A null or unknown name matches nothing and
		// throws, which makes parseNodeConfig fail when an access-model field is missing.
		for (tmp = listNames.length; --tmp >= 0;) {
			if (!listNames[tmp].equalsIgnoreCase(code)) {continue;}

			return listCodes[tmp];
		}

		throw new IllegalArgumentException();
	}

	/**
	 * <p>
	 * Converts an access-model code to its name.
	 * </p>
	 *
	 * @param code Code to convert
	 * @return String value
	 * @throws IllegalArgumentException If the code is invalid
	 */
	private static String lookupName(int code) {
		int pos;

		// Only 1, 3 and 4 have names. Any other code, such as 0 or 2, throws instead of leaving
		// the field out of the form.
		for (pos = 0; pos < listCodes.length; pos++) {
			if (listCodes[pos] != code) {continue;}

			return listNames[pos];
		}

		throw new IllegalArgumentException();
	}

	/**
	 * <p>
	 * Creates a form-field.
	 * </p>
	 *
	 * @param name Field name
	 * @param val Single field value
	 * @return field instance
	 */
	private static FormField createField(String name, String val) {
		FormField field = new FormField();
		field.addValue(val);

		field.variable = name;

		return field;
	}

	/**
	 * <p>
	 * Adds a string field if a value is available.
	 * </p>
	 *
	 * @param name Field name
	 * @param val Field value
	 * @param form Form to add to
	 */
	private static void addField(String name, String val, ExtensionHolder form) {
		if (val == null) {return;}

		FormField field = createField(name, val);
		form.event.add(field);
	}

	/**
	 * <p>
	 * Adds the expected namespace and app attribute to an attribute list.
	 * </p>
	 */
	static final void addNamespaces(NameValueList dest, ClientInfo client) {
		dest.add("xmlns:mb", "http://ovi.com/protocols/mb");
		dest.add("mb:app", client.getAppId());
	}

	/**
	 * <p>
	 * Accepts node type 0 or 1 and returns it as a short.
	 * </p>
	 *
	 * @param mode numeric node type
	 * @throws IllegalArgumentException for other values
	 */
	static short toAccessCode(int mode) {
		// Used when parsing, so a node type outside 0 and 1 makes parseNodeConfig throw.
		switch (mode) {
			case 0:
				return 0;

			case 1:
				return 1;
		}

		throw new IllegalArgumentException();
	}
}

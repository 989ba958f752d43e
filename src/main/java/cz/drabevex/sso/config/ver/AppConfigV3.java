/*
 * Defines the server's configuration schema and upgrades older property sets into it. The
 * constructor registers sections (general, logging, ifoptions, broadcast, the embedded LDAP server
 * and clustering) and two repeatable templates, "if" and "ldap". Each entry gets a default,
 * labels, display rules and validators. The static upgrade methods take version 1 or 2 Properties,
 * with version 1 first passed through WSTrustConfigV2.upgradeFromV1. They then rename keys
 * globally and per ldap instance, fill in EDIR-specific attributes and stamp configVersion as 3.
 * Per-instance keys are built by instanceKey, which joins an instance prefix and a key with an
 * underscore.
 */
package cz.drabevex.sso.config.ver;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.ConfigValuesProcessor;
import cz.drabevex.libs.config.DirFileProvider;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.sso.config.KeyStoreValidator;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.sso.config.ClientInterfacePortValidator;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LogService;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class AppConfigV3 extends Config {

	public static final String ADMIN_PASSWORD_PATTERN = "cvcvsdddscvcvsddd";

	public static final String LDAPSRV_SECTION_KEY = "ldapsrv";
	public static final String CLUSTERING_SECTION_KEY = "clustering";

	/**
	 * upgradeFromV2 writes the literal "3" into configVersion rather than reading this constant.
	 */
	public static final int CONFIG_VERSION = 3;

	/**
	 * The default for webHTTPMode is ENABLED; API restricts the plaintext interface to the
	 * JSON/XML API, as the entry's description states.
	 */
	public enum WebHTTPMode {
		ENABLED, DISABLED, API
	};

	public static final String LOGGING_SECTION_KEY = "logging";

	/**
	 * Default for connectionTimeout in the ifoptions section, in seconds; the validator there
	 * accepts 1 to 3600.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 180;

	/**
	 * Only declares the schema. upgradeFromV2 calls init() on a new instance before asking it for
	 * ldap instance IDs. The local cs is reassigned for each section, and every add chain applies
	 * to the section cs refers to at that point.
	 */
	public AppConfigV3(FilePathProvider filePathProvider) {
		ConfigSection cs = newSection("general", "General/Web interface",
				"General " + AppInfo.getDisplayName() + " server configuration and Web interface/API configuration");

		cs.add("webAddress", "0.0.0.0").setLabel("Web address")
				.setDescription(AppInfo.getDisplayName() + " web (HTTP) interface address.").setRequired();
		cs.add("webPort", 8485).setLabel("Web port")
				.setDescription(AppInfo.getDisplayName() + " web interface HTTP port.").setRequired();
		cs.add("webHTTPMode", WebHTTPMode.ENABLED).setLabel("HTTP mode")
				.setDescription("Web interface HTTP (plaintext) mode. "
						+ "Possible values: enabled (default), disabled, API (only JSON/XML API is accessible).");
		cs.add("httpsPort", 8486).setLabel("HTTPS port")
				.setDescription(AppInfo.getDisplayName() + " web interface HTTPS port.").setRequired();
		// The keystore default is a DirFileProvider over the "keys" path, the same directory
		// handed to the KeyStoreValidator below.
		cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"))).setExample("provide PKCS #12 file");
		cs.add("httpsKeystorePassword", "").setLabel("HTTPS keystore password").setDescription(
				"HTTPS key store password. Used to read HTTPS keys and certificates from the keys/ssl.p12 file.")
				.setSecret();
		cs.add("webUsername", "admin").setLabel("Username").setDescription("Web interface username. "
				+ "Set webPassword to enable " + AppInfo.getDisplayName() + " web interface authentication.");
		cs.add("webPassword").setLabel("Password").setDescription("Web interface password.").setSecret();
		// Multivalue entries like this one are split on commas, so the example in the description
		// yields two admin IDs.
		cs.add("ssoWebAdmins").setLabel("Admins (SSO)").setOptional().setMultivalue().setSeparator(',')
				.setValueLabel("User ID")
				.setValueDescription(
						"Admin user ID - e.g  <strong>cn=admin,o=org</strong> or <strong>cn=Administrator,cn=Users,dc=dom,dc=local</strong>")
				.setDescription("List of user IDs allowed to access the " + AppInfo.getDisplayName()
						+ " web interface.</br><br/>example: <strong>ssoWebAdmins</strong>= \"cn=admin,o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
		cs.add("appPath", "/");
		cs.add("apiKeystore", new DirFileProvider(filePathProvider.getPath("keys"))).setExample("provide PKCS #12 file");
		cs.add("apiKeystorePassword", "")
				.setDescription(AppInfo.getDisplayName()
						+ " API keystore password. Used to read signing and encryption keys for user info certificates.")
				.setSecret();
		// Each keystore entry is paired with its password entry and wrapped in a
		// ConditionalValidator keyed on that keystore entry; the API keystore below follows the
		// same pattern.
		cs.addValidator(new ConditionalValidator("httpsKeystore",
				new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "httpsKeystore", "httpsKeystorePassword")));
		cs.addValidator(new ConditionalValidator("apiKeystore",
				new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "apiKeystore", "apiKeystorePassword")));
		// Ports are limited to 1..65535, the TCP port range; 0 and 65536 are rejected.
		cs.addValidator(new IntValueValidator("webPort", 1, 65535));
		cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));

		// The hidden entries from here on carry no setRequired, and most are testing or tuning
		// switches that default to false or to a fixed number.
		cs.add("debugLog", false).setHidden();
		cs.add("showHiddenOptions", false).setHidden();
		cs.add("natExceptions").setHidden().setMultivalue().setMultiValueSeparator(',').setLabel("NAT Exceptions")
				.setDescription("Allow connection from these IP addresses even if the client is behind NAT.")
				.setValueLabel("allowed client IP address")
				.setValueDescription(
						"IP address of client allowed to connect from behind NAT (it's the NAT interface IP, not the station IP) -  for testing only.");

		cs.add("httpMaxTotalConnections", 5000).setHidden()
				.setDescription("Maximum number of concurrent HTTP connections allowed.");
		cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
		// With the defaults of 48 slots of 3600 seconds, the stats store spans 172800 seconds,
		// which is two days. Changing either value requires the stop, delete and start procedure
		// in the description.
		cs.add("statsStepCount", 48).setHidden().setDescription("How many time slots (steps) are stored in stats database. If you "
				+ "change this, stop " + AppInfo.getDisplayName() + ", delete files in stats folder, start "
				+ AppInfo.getDisplayName() + ".");
		cs.add("statsStepSeconds", 3600).setHidden()
				.setDescription("Stats time slot size (in seconds) - default is 3600 = 1 hour.");
		cs.add("statsAutoSaveFreqSeconds", 600).setHidden().setDescription("How often stats are saved to disk (in seconds).");

		cs.add("mock", false).setHidden().setDescription(
				"Use mock implementation of SSO module - for testing only - don't enable!");
		cs.add("mockUsers", false).setHidden().setDescription(
				"Return list of users even if no user is authenticated - for testing and DEMO purpose - don't enable!");
		cs.add("mockAuth", false).setHidden().setDescription("Allow special " + AppInfo.getDisplayName()
				+ " client to fake it's IP address - it's for testing only - don't enable!");

		cs.add("cmd", false).setHidden();
		cs.add("unsecureConfigAccess", false).setHidden()
				.setDescription("Allow access to configuration file from web interface even if not secured by password.");
		cs.add("showClusteringConfig", false).setHidden().setLabel("Show clustering config (experimental)");
		// upgradeFromV2 overwrites this key with "3" in upgraded properties.
		cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

		cs = this.newSection(LOGGING_SECTION_KEY, "Logging", "Diagnostic log configuration");
		cs.add("diagnosticLogMode", LogService.DiagnosticLogMode.DEFAULT).setLabel("Diagnostic log")
				.setDescription("Diagnostic log type.");
		cs.add("diagnosticLogDisplayLines", 50000).setRequired();
		// Shown only when diagnosticLogMode is CLIENT; left empty, all client traffic is logged,
		// per the description.
		cs.add("diagnosticLogClientIP").setLabel("Client IP").setOptional().setMultivalue().setSeparator(',')
				.setValueLabel("Client IP address")
				.setValueDescription("Enable diagnostic log for " + AppInfo.getDisplayName() + " client with this IP address.")
				.setDescription(
						"Limits diagnostic log by client IP address. If no IP address is provided, all client communication is logged.")
				.displayIf("diagnosticLogMode", new String[] { "CLIENT" });
		// The default of 50000 lines lies inside the accepted range of 10..1000000.
		cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));

		// A template section can have multiple instances. Its "ldap" entry holds a
		// SectionInstances bound to the "ldap" template below, so each client interface refers to
		// LDAP connector instances.
		cs = this.newSectionTemplate("if");
		cs.add("serverAddress", "0.0.0.0").setLabel("Interface address")
				.setDescription("IP address/hostname on which " + AppInfo.getDisplayName()
						+ " server will listen for incoming client connections.")
				.setExample("0.0.0.0");
		cs.add("serverPort", 9011).setLabel("Interface port").setDescription("TCP port on which " + AppInfo.getDisplayName()
				+ " server will listen for incoming client connections.").setExample("default port is 9011");
		cs.add("ldap", new SectionInstances(this, "ldap", false)).setRequired();
		cs.addValidator(new IntValueValidator("serverPort", 1, 65535));
		// Checks the address and port entries together, in addition to the plain range check on
		// serverPort.
		cs.addValidator(new ClientInterfacePortValidator("serverAddress", "serverPort"));
		cs = this.newSection("ifoptions", "Client interface options", "Client interface options");
		cs.add("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT).setLabel("ClientConnection timeout")
				.setDescription("Client connection timeout in seconds. Client connections with no communication for specified "
						+ "timeout are closed by " + AppInfo.getDisplayName()
						+ " server. Client periodically (keepaliveInterval parameter in wstclient.cfg) sends keep-alive commands to prevent this.");
		// With the default connectionTimeout of 180 seconds, a NOOP would go to each connection
		// every 90 seconds.
		cs.add("pingAllClients", false).setHidden()
				.setDescription("Send NOOP packet to each connection every connectionTimeout/2 seconds.");
		cs.addValidator(new IntValueValidator("connectionTimeout", 1, 3600));

		cs = this.newSection("broadcast", "Broadcast configuration", "Broadcast configuration");
		// Each value is a host:port pair, as in the example; broadcastPort below is a separate
		// entry with its own default of 9011.
		cs.add("broadcastTargets").setLabel("Broadcast networks").setMultivalue().setSeparator(',')
				.setDescription(
						"List of TCP broadcast addresses for sending reconnect request after the " + AppInfo.getDisplayName()
								+ " server startup.<br/><br/>example: <strong>broadcastTargets</strong>="
								+ "172.22.255.255:9011,192.168.5.255:9011,192.168.11.255:9011")
				.setValueDescription("TCP broadcast addresses for sending reconnect request after the "
						+ AppInfo.getDisplayName() + " server startup.")
				.setValueLabel("Broadcast network address");
		cs.add("broadcastPort", 9011).setLabel("Broadcast port");
		cs.add("broadcastRepeatCount", 3).setLabel("Broadcast repeat");
		cs.add("broadcastRepeatDelayMS", 50).setLabel("Broadcas delay");

		cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
		cs.addValidator(new IntValueValidator("broadcastRepeatCount", 1, 100));
		// The repeat count must lie in 1..100 and the delay in 0..120000 ms, which caps the delay
		// at two minutes.
		cs.addValidator(new IntValueValidator("broadcastRepeatDelayMS", 0, 120000));

		// Each connector instance is identified through ldapInstanceID. upgradeFromV2 walks the
		// instances of this template to rename their keys.
		cs = this.newSectionTemplate("ldap");
		cs.setInstanceIDKey("ldapInstanceID");
		cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this connector.");
		cs.add("ldapServerType", LDAPServerType.GENERIC);
		cs.add("ldapHost", "localhost").setLabel("LDAP server").setRequired()
				.setDescription("LDAP server used for LDAP authentication method.");
		cs.add("ldapPort", 389).setLabel("LDAP port").setRequired()
				.setExample("389 for plaintext, 636 for SSL connection");
		cs.add("ldapSSL", false);
		// mgrUser, mgrPassword and searchBase are shown only for EDIR, AD and GENERIC. For
		// EMBEDDED, the before-validate callback at the end of this section supplies them, which
		// keeps the required entries satisfied.
		cs.add("mgrUser").setRequired()
				.setExample("e.g. cn=kshieldmgr,o=org or cn=kshieldmgr,cn=Users,dc=DOMAIN,dc=local")
				.displayIf("ldapServerType",
						new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
		cs.add("mgrPassword").setRequired().setSecret()
				.displayIf("ldapServerType",
						new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
		// The example text is a message key with the m: prefix, not literal text; the EDIR and AD
		// fieldsets below use such keys too.
		cs.add("searchBase", "root").setExample("m:cfg.searchBase.example").displayIf("ldapServerType",
				new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
		cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
		cs.add("include").setLabel("Include").setOptional().setMultivalue().setSeparator(',')
				.setValueLabel("included FDN")
				.setValueDescription(
						"Included FDNs e.g  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>")
				.setDescription(
						"List of FDNs allowed for authentication.</br><br/>example: "
								+ "<strong>include</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
		cs.add("exclude").setLabel("Exclude").setOptional().setMultivalue().setSeparator(',')
				.setValueLabel("excluded FDN")
				.setValueDescription(
						"Excluded FDNs e.g  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>")
				.setDescription(
						"List of FDNs excluded from authentication.</br><br/>example: "
								+ "<strong>exclude</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
		cs.add("optionalAPIAttributes").setLabel("Optional API attributes").setMultivalue().setSeparator(',')
				.setValueLabel("LDAP attribute")
				.setValueDescription("Name of the LDAP attribute that can be retrieved using " + AppInfo.getDisplayName()
						+ " API. Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.")
				.setDescription("List of LDAP attributes that can be retrieved using "
						+ "userByIP?attributes=attr1,attr2,attrN  SSO API query. "
						+ "Special attribute x-memberOf is supported, which allows to retrieve list "
						+ "of LDAP groups for authenticated user."
						+ "<br/><br/>example: <strong>optionalAPIAttributes</strong>=mail,x-memberOf,cn");

		// The EDIR and AD method switches appear only for their matching server type; the manual
		// and UID switches appear for every type.
		cs.add("enableManualMethod", true);
		cs.add("enableEDIRMethod", true).displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name() });
		cs.add("enableADMethod", true).displayIf("ldapServerType", new String[] { LDAPServerType.AD.name() });
		cs.add("enableUIDMethod", false);
		// This per-connector mockAuth is separate from the general section's hidden mockAuth
		// entry.
		cs.add("mockAuth", false).setHidden();
		cs.add("userIdAttribute", "cn").setLabel("LDAP user id attribute")
				.setDescription("LDAP attribute used by LDAP authentication for user lookup.");

		// Defaults to 0 connections kept alive.
		cs.add("ldapConnectionPoolSize", 0).setLabel("LDAP pool size").setDescription("Number of LDAP connections "
				+ AppInfo.getDisplayName() + " will keep alive to improve performance of LDAP requests.");

		cs.addFieldSet("m:cfg.edirAuthParams.label").setDescription("m:cfg.edirAuthParams.desc").displayIf("ldapServerType",
				new String[] { LDAPServerType.EDIR.name() });
		// With the defaults, a token lives 360 seconds and is reusable while more than 180 seconds
		// remain, i.e. during roughly its first three minutes.
		cs.add("maxTokenAge", 360).setLabel("Max token age")
				.setDescription("Maximum age in seconds for authentication token. Tokens are automatically deleted after this time.");

		cs.add("minTokenValidity", 180).setLabel("Min token validity")
				.setDescription("Token with remaining lifetime (seconds) higher than this value can be reused for client authentication.");

		cs.add("allowedTreeName").setOptional().setHidden();
		cs.add("enableNetworkAddressUpdate", false).setLabel("Network address update")
				.setDescription(new StringBuilder("Enables updating of networkAddress LDAP attribute for authenticated clients "
						+ "(when set to true).<br/><br/>" + AppInfo.getDisplayName() + " provides it's own user object attribute '"
						+ "tdpSSONetworkAddress"
						+ "' which you should map (in iManager) to LDAP attribute name 'networkAddress'. "
						+ "Don't use this option without the mapping, it will not work as intended - see documentation "
						+ "for more details. ").toString());

		cs.add("customAttributes", false);

		// Two chained displayIf conditions, on customAttributes and on ldapServerType.
		// upgradeFromV2 sets customAttributes to "true" and fills the three attribute entries
		// below for EDIR connectors.
		cs.addFieldSet("m:cfg.edirCustomAttrs.label").setDescription("m:cfg.edirCustomAttrs.desc")
				.displayIf("customAttributes", new String[] { "true" })
				.displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name() });

		// The three custom attribute entries default to empty strings; only an upgraded EDIR
		// connector gets concrete names from upgradeFromV2.
		cs.add("auxiliaryClassName", "").setExample("optional - LDAP schema auxiliary class name to be added to user object");

		cs.add("tokenAttribute", "").setOptional()
				.setExample("attribute used to store authentication tokens when eDirectory method is enabled");

		cs.add("networkAddressAttribute", "").setOptional();

		cs.addFieldSet("m:cfg.adAuthParams.label").setDescription("m:cfg.uidAuthParams.desc").displayIf("ldapServerType",
				new String[] { LDAPServerType.AD.name() });

		// Comma-separated list of domains; per the description, an empty list allows all domains.
		cs.add("allowedDomains").setLabel("Allowed Domains").setOptional().setMultivalue()
				.setValueDescription("Allowed AD domain name list.").setValueLabel("Domain").setSeparator(',')
				.setDescription(
						"List of full Active Directory domain names (e.g. YOURDOMAIN.local or yourcompany.com) that are allowed to authenticate. Clients authenticating from domains not listed here are rejected. If not set, then  authentication from all domains is allowed.");

		// Captured as a final local so the anonymous callback can read the embedded LDAP server
		// entries from the whole config when it runs.
		final Config config = this;

		// embedded LDAP connectors always use the embedded server's manager account
		cs.addBeforeValidateCallback(new ConfigValuesProcessor() {
			@Override
			public void process(ConfigValues vals, Messages msg) {
				// A case-sensitive match on the enum name; only the exact string "EMBEDDED"
				// triggers the overrides.
				if (LDAPServerType.EMBEDDED.name().equals(vals.getValue("ldapServerType"))) {
					vals.set("mgrUser", config.get("embeddedLDAPManager"));
					vals.set("mgrPassword", config.get("embeddedLDAPManagerPassword"));
					vals.set("searchBase", "ou=users");
				}
			}
		});

		// The manager account and its password defined here are what the ldap template's callback
		// copies into EMBEDDED connectors.
		cs = newSection(LDAPSRV_SECTION_KEY, "Embedded LDAP server", "Embedded LDAP server configuration");

		cs.add("enableEmbeddedLDAP", false).setLabel("Enabled").setDescription(
				"Check this to enable " + AppInfo.getDisplayName() + " embedded LDAP server.").setNote(
						"Note: Disabling embedded LDAP server will <b>NOT</b> delete LDAP server database!");
		cs.add("embeddedLDAPHost", "127.0.0.1").setRequired();
		cs.add("embeddedLDAPPort", 389).setRequired();
		cs.add("embeddedLDAPHostSSL", "127.0.0.1").setRequired();
		cs.add("embeddedLDAPPortSSL", 636).setRequired();
		cs.add("embeddedLDAPKeystore", new DirFileProvider(filePathProvider.getPath("keys"))).setExample("provide PKCS #12 file");
		cs.add("embeddedLDAPKeystorePassword", "").setSecret();
		// The admin and manager DNs are read-only, while their passwords are required, secret and
		// editable.
		cs.add("embeddedLDAPAdmin", "uid=admin,ou=system").setReadOnly();
		cs.add("embeddedLDAPPassword", "default").setRequired().setSecret();
		cs.add("embeddedLDAPManager", "cn=kshieldmgr,ou=users").setReadOnly();
		cs.add("embeddedLDAPManagerPassword", "default").setRequired().setSecret();
		cs.addValidator(new ConditionalValidator("embeddedLDAPKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"),
				"PKCS12", "embeddedLDAPKeystore", "embeddedLDAPKeystorePassword")));
		cs.addValidator(new IntValueValidator("embeddedLDAPPort", 1, 65535));
		cs.addValidator(new IntValueValidator("embeddedLDAPPortSSL", 1, 65535));

		// Clustering defaults to disabled, with a local node address and port 5900; clusterNodes
		// lists the peers in address:port form.
		cs = newSection(CLUSTERING_SECTION_KEY, "Clustering", AppInfo.getDisplayName() + " clustering configuration");

		cs.add("enableClustering", false).setLabel("Enabled")
				.setDescription("Check this to enable " + AppInfo.getDisplayName() + " clustering.")
				.setNote("Note: allows you to link multiple " + AppInfo.getDisplayName() + " instances together.");
		cs.add("clusterNodeAddress", "127.0.0.1").setRequired();
		cs.add("clusterNodePort", 5900).setRequired();
		cs.add("clusterSharedSecret", "notsecret").setRequired().setSecret();
		cs.add("clusterSymmetricEncryptionAlgorithm", "PBEWithSHAAND128BITAES-CBC-BC").setRequired().setHidden()
				.setLabel("Symmetric cipher id.");
		cs.add("clusterNodes").setLabel("Cluster nodes").setOptional().setMultivalue().setSeparator(',')
				.setValueLabel("Cluster node address")
				.setValueDescription(
						"Peer cluster node 'address:port' - e.g" + "  <strong>192.168.5.50:5900</strong>")
				.setDescription("List of peer " + AppInfo.getDisplayName()
						+ " cluster nodes.</br><br/>"
						+ "example: <strong>clusterNodes</strong>= \"192.168.5.101:5900\",\"192.168.5.102:5900\"");
		// Only the local node port is range-checked here; peer addresses in clusterNodes carry no
		// validator.
		cs.addValidator(new IntValueValidator("clusterNodePort", 1, 65535));
	}

	/**
	 * Chains the two steps: WSTrustConfigV2 lifts version 1 properties to version 2, then
	 * upgradeFromV2 applies the version 3 changes to that result.
	 */
	public static Properties upgradeFromV1(final Properties v1props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		// upgrade V1 -> V2 -> V3
		Properties v2props = WSTrustConfigV2.upgradeFromV1(v1props, filePathProvider);
		return upgradeFromV2(v2props, filePathProvider);
	}

	/**
	 * Builds and inits a V3 schema for its instance list, and a V2 config loaded with the input.
	 * It then edits the properties returned by getOriginalConfigProperties in place and returns
	 * them. Exceptions from loading propagate as ConfigValueException.
	 */
	public static Properties upgradeFromV2(final Properties v2props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		AppConfigV3 config = new AppConfigV3(filePathProvider);
		config.init();

		WSTrustConfigV2 v2cfg = new WSTrustConfigV2(filePathProvider);
		v2cfg.init();
		v2cfg.load(v2props);

		Properties v3props = v2cfg.getOriginalConfigProperties();

		// An empty instance ID makes instanceKey return the bare key, so this renames a top-level
		// key.
		renameKey(v3props, "", "wstrustKeystorePassword", "apiKeystorePassword");

		// Removes only the top-level key; in version 3, optionalAPIAttributes exists per ldap
		// instance.
		v3props.remove("optionalAPIAttributes");

		// A freshly initialised V3 config may list no ldap instances, in which case the instance
		// IDs are parsed from the properties being upgraded.
		List<String> instances = config.getInstanceIDs("ldap");
		if (instances.isEmpty()) {
			// no instances known yet, read them from the properties
			instances = Config.parseInstancesList(v3props, "ldap");
		}

		for (String instanceID : instances) {
			// The returned prefix is joined to each key with "_" by instanceKey, e.g. prefix P
			// turns wstrustMgrFDN into P_wstrustMgrFDN, renamed to P_mgrUser.
			String instance = Config.templateInstanceKey("ldap", instanceID);
			renameKey(v3props, instance, "wstrustMgrFDN", "mgrUser");
			renameKey(v3props, instance, "wstrustMgrPassword", "mgrPassword");
			renameKey(v3props, instance, "enableLDAPMethod", "enableManualMethod");

			// Read after the renames, from the same instance prefix; a missing value gives null
			// and the EDIR branch is skipped.
			String serverType = (String) v3props.get(instanceKey(instance, "ldapServerType"));
			// equalsIgnoreCase, so a stored value such as "edir" also qualifies.
			if (LDAPServerType.EDIR.name().equalsIgnoreCase(serverType)) {
				// put overwrites any values already present for these four keys.
				v3props.put(instanceKey(instance, "customAttributes"), "true");
				v3props.put(instanceKey(instance, "auxiliaryClassName"), "tdpWSTrustUser");
				v3props.put(instanceKey(instance, "tokenAttribute"), "tdpWSTrustToken");
				v3props.put(instanceKey(instance, "networkAddressAttribute"), "tdpWSTrustNetworkAddress");
			}
		}

		v3props.put("configVersion", "3");

		return v3props;
	}

	// rename key only if it has a value set
	public static void renameKey(Properties v2props, String instanceID, String oldKey, String newKey) {
		// If the old key is absent, the properties stay unchanged. Otherwise its value moves to
		// the new key and overwrites any existing value there. Example: ("",
		// "wstrustKeystorePassword" = "x") leaves "apiKeystorePassword" = "x" and removes the old
		// key.
		String key = instanceKey(instanceID, oldKey);
		// Stored values must be Strings; any other object makes this cast throw
		// ClassCastException.
		String val = (String) v2props.get(key);
		if (val != null) {
			v2props.remove(key);
			v2props.put(instanceKey(instanceID, newKey), val);
		}
	}

	private static String instanceKey(String instanceID, String key) {
		// isBlank treats null, "" and whitespace-only IDs alike, so all three address top-level
		// keys.
		if (StringUtils.isBlank(instanceID)) {
			return key;
		}
		// e.g. instance "inst" with key "mgrUser" gives "inst_mgrUser".
		return instanceID + "_" + key;
	}
}

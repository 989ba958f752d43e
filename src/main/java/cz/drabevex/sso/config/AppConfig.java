/*
 * Declares the application's configuration schema as a subclass of Config. The constructor
 * registers each section with its fields, defaults, editor hints and display conditions, plus the
 * validators and callbacks that run when values are set or checked. Sections created through
 * newSectionTemplate act as instance templates, and fields built on SectionInstances or
 * SectionGroupInstances let one section pick instances of another. Public helper methods add the
 * SAML and OIDC sections and are called from inside the constructor. The static upgrade methods
 * first bring older property sets to the version 8 form through AppConfigV8, then upgradeFromV8
 * moves certificates into one CA keystore and loads the result into a new AppConfig stamped with
 * CONFIG_VERSION.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.ConfigValuesProcessor;
import cz.drabevex.libs.config.DirFileProvider;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.LDAPValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.SectionGroupInstances;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.libs.config.StringRegexValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.logging.audit.AuditLogFormat;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.cert.KeyUsageFilter;
import cz.drabevex.sso.cert.KeystoreCertificateStore;
import cz.drabevex.sso.config.ver.AppConfigV6;
import cz.drabevex.sso.config.ver.AppConfigV8;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.radius.GroupAlias;
import cz.drabevex.sso.saml.SAMLAuthenticationContext;
import cz.drabevex.sso.saml.SAMLNameFormat;
import cz.drabevex.sso.saml.SAMLNameIdFormat;
import cz.drabevex.sso.server.KShieldApplicationBase;
import cz.drabevex.sso.server.resources.APILevel;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.AliasFormat;
import cz.drabevex.sso.services.AliasMapping;
import cz.drabevex.sso.services.AttributeAlias;
import cz.drabevex.sso.services.DerefAliases;
import cz.drabevex.sso.services.KShieldUser;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LogService;
import cz.drabevex.sso.services.SSONotificationFilter;
import cz.drabevex.sso.services.SSONotificationMode;
import cz.drabevex.sso.services.impl.jwt.JwtAttributeValue;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Schema definition plus migration entry points. An instance is created with a FilePathProvider,
 * which the constructor uses only to locate the Kerberos keytab directory. The upgrade paths call
 * init() on each new config object before load(), and the code keeps that order each time.
 */
public class AppConfig extends Config {
	/**
	 * Instance group name shared by the dynamicgroups_ug and azureAdDynamicgroups_ug templates, so
	 * both kinds of user-group definitions fall into one group. It has the same text as
	 * DYNAMICGROUPS_SECTION_KEY and as the key of the plain dynamicgroups template.
	 */
	private static final String IG_DYNAMICGROUPS = "dynamicgroups";

	private static final int KEYUSAGE_SSL = 160;

	/**
	 * Key of the single audit log section that createAuditLogSection builds.
	 */
	public static final String AUDITLOG_SECTION_KEY = "auditLog";

	public static final String ADMIN_PASSWORD_PATTERN = "cvcvsdddscvcvsddd";

	/**
	 * Key of the embedded LDAP server section. upgradeFromV8 reads the version 8 section of the
	 * same name, using the literal "ldapsrv", to carry its keystore over.
	 */
	public static final String LDAPSRV_SECTION_KEY = "ldapsrv";

	/**
	 * Key of the single clustering section, built last in the constructor.
	 */
	public static final String CLUSTERING_SECTION_KEY = "clustering";
	
	/**
	 * Key of the single logging section that holds the diagnostic log options.
	 */
	public static final String LOGGING_SECTION_KEY = "logging";

	/**
	 * Key of the RADIUS accounting client template, whose enable flag is radiusAccEnabled rather
	 * than enabled.
	 */
	public static final String RADIUS_SECTION_KEY = "radius";

	/**
	 * Key of the RADIUS server template, whose enable flag is radiusSrvEnabled.
	 */
	public static final String RADIUSSRV_SECTION_KEY = "radiussrv";

	/**
	 * Key of the HTTP notification client template.
	 */
	public static final String HTTPCLIENT_SECTION_KEY = "httpclient";

	/**
	 * Key of the plain dynamic groups template; the constructor passes the same literal text when
	 * it creates that template.
	 */
	public static final String DYNAMICGROUPS_SECTION_KEY = "dynamicgroups";

	/**
	 * Key of the LDAP-backed user group template, which sets its instance group to
	 * IG_DYNAMICGROUPS.
	 */
	public static final String DYNAMICGROUPS_USERGROUPS_SECTION_KEY = "dynamicgroups_ug";

	/**
	 * Key of the user group template whose connector is chosen from azureAd instances instead of
	 * ldap instances.
	 */
	public static final String DYNAMICGROUPS_AZUREADUSERGROUPS_SECTION_KEY = "azureAdDynamicgroups_ug";

	/**
	 * Key of the station group template. Unlike the two user group templates, it sets no instance
	 * group.
	 */
	public static final String DYNAMICGROUPS_STATIONGROUPS_SECTION_KEY = "dynamicgroups_sg";

	/**
	 * Key of the external SAML service provider template. The ldap and azureAd templates build
	 * their samlServiceProviders item class from it, giving "samlsp.instances".
	 */
	public static final String SAMLSP_SECTION_KEY = "samlsp";

	/**
	 * Key of the external SAML identity provider template. The samlAuthIdentityProvider selectors
	 * in the ldap and azureAd templates list instances of this section.
	 */
	public static final String SAMLIDP_SECTION_KEY = "samlidps";

	/**
	 * Default UDP port used both for radiusAccPort in the accounting client template and for
	 * radiusSrvPort in the RADIUS server template; both fields are then checked against 1..65535.
	 */
	private static final int DEFAULT_RADIUS_ACCOUNTING_PORT = 1813;

	/**
	 * Default client connection timeout in seconds for the ifoptions section: 180 s is three
	 * minutes, inside the 1..3600 range its validator allows.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 180;

	/**
	 * Version number that upgradeFromV8 writes into configVersion after loading migrated
	 * properties. Both configVersion fields declared in the schema default to 1.
	 */
	public static final int CONFIG_VERSION = 9;

	// Syslog key
	public static final String SYSLOG_SECTION_KEY = "syslog";

	// timeout to use for ping-before-whois (ms)
	private static final int DEFAULT_PINGBEFOREWHOIS_TIMEOUT_MS = 5000;

	// OIDC Config keys
	private static final String OIDCCLIENT_SECTION_KEY = "oidcclient";

	public enum WebHTTPMode {
		ENABLED, DISABLED, API
	}

	/**
	 * Delivery methods for the JWT sent to a service provider's authTarget; the jwtsp template
	 * defaults authMethod to GET.
	 */
	public enum JwtAuthMethod {
		GET, POST_FORM
	}

	public enum HttpsCertType {
		EXISTING, ACME;
	}

	/**
	 * Request methods for JWT login, logout and start notifications. Unlike JwtAuthMethod it also
	 * offers a JSON POST body; each notification defaults to GET.
	 */
	public enum JwtRequestMethod {
		GET, POST_JSON, POST_FORM
	}

	/**
	 * Facility choices for a syslog target, named after the standard syslog facilities. The syslog
	 * template defaults syslogFacility to USER and marks it required.
	 */
	public enum SyslogFacility {
		KERN,
		USER,
		MAIL,
		DAEMON,
		AUTH,
		SYSLOG,
		LPR,
		NEWS,
		UUCP,
		CRON,
		AUTHPRIV,
		FTP,
		NTP,
		AUDIT,
		ALERT,
		CLOCK,
		LOCAL0,
		LOCAL1,
		LOCAL2,
		LOCAL3,
		LOCAL4,
		LOCAL5,
		LOCAL6,
		LOCAL7
	}

	/**
	 * Severity threshold for forwarding log records to syslog, from most to least verbose. The
	 * syslog template defaults to WARN and only shows the threshold when syslogAuditLog is off.
	 */
	public enum LogLevel {
		TRACE,
		DEBUG,
		INFO,
		WARN,
		ERROR
	}

	/**
	 * Logout behaviour choices for the RADIUS server template; radiusSrvLogoutMode defaults to
	 * RADIUS.
	 */
	public enum RADIUS_LOGOUT_MODE {
		RADIUS, ALL
	}

	/**
	 * Builds the whole schema in one pass, section by section; the variable cs is reused for each
	 * new section. Subschemas such as ldapServer or attributeAlias are built as free-standing
	 * ConfigSection objects and attached to a multivalue field with a binding class, so each row
	 * of that field is read as one object of that class. Validators are added after the fields
	 * they name, and displayIf conditions refer to fields in the same section.
	 */
	public AppConfig(FilePathProvider filePathProvider) {
		ConfigSection cs;
		// webHost section
		cs = newSectionTemplate("webHost");
		// webHost is an instance template, one instance per web listener. The enabled flag comes
		// first, then the shared displayName and description fields from addDescription, then
		// address and port.
		cs.setNestedResourceKeys(true);
		cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this web interface.");
		addDescription(cs);
		cs.add("address").setRequired();
		cs.add("port", 443).setRequired();
		cs.add("ssl", true);
		// The certificate selector lists certificate items and is only shown when ssl is true. The
		// "required" field class marks it visually; the real requirement comes from the
		// conditional CertificateValidator registered below.
		cs.add("httpsCertificate").setEditorType("TreeSelect").setItemClass("certificate").setFieldClass("required").displayIf("ssl",
				"true");
		cs.add("noHostnames", false);
		// Host names are only shown while noHostnames is false, so a listener can either be tied
		// to a list of names or accept any.
		cs.add("hostnames").setMultivalue().displayIf("noHostnames", "false");
		cs.add("appPath", "/");
		// The feature switches below each turn one area of the web application on for this
		// listener, all defaulting to enabled.
		cs.addFieldSet("m:cfg.webHost.features").setDescription("m:cfg.webHost.features");
		cs.add("adminEnabled", true).setNote("m:cfg.webHost.adminEnabled.note");
		cs.add("messagingEnabled", true).setNote("m:cfg.webHost.messagingEnabled.note");
		cs.add("tokenmanEnabled", true).setNote("m:cfg.webHost.tokenmanEnabled.note");
		cs.add("dynamicGroupsEnabled", true).setNote("m:cfg.webHost.dynamicGroupsEnabled.note");
		cs.add("apiEnabled", true).setNote("m:cfg.webHost.apiEnabled.note");
		cs.add("samlEnabled", true).setNote("m:cfg.webHost.samlEnabled.note");
		cs.add("oidcEnabled", true).setNote("m:cfg.webHost.oidcEnable.note");
		cs.add("jwtEnabled", true).setNote("m:cfg.webHost.jwtEnabled.note");
		cs.add("redirectEnabled", true).setNote("m:cfg.webHost.redirectEnabled.note");
		// The certificate is checked only when ssl is on.
		cs.addValidator(new ConditionalValidator("ssl",
				new CertificateValidator("httpsCertificate", true, KeyUsageFilter.SSL)));
		// Port must lie in 1..65535, the range of a TCP port; the default 443 passes.
		cs.addValidator(new IntValueValidator("port", 1, 65535));
		// A section-wide validator is added for saving an instance, and a separate one is
		// registered through addRemoveValidator for removing one.
		cs.addValidator(new WebInterfaceValidator());
		cs.addRemoveValidator(new WebInterfaceRemoveValidator());

		// authentication
		cs = newSection("authentication");
		// authentication is a single section holding the console administrator login, role
		// assignments for SSO users and a long tail of hidden tuning and test switches.
		cs.addFieldSet("Administrator User").setDescription(
				AppInfo.getDisplayName() + " web console administrator username and password.");
		// Defaults the administrator name to "admin"; per the description, web authentication only
		// starts once webPassword is set.
		cs.add("webUsername", "admin").setLabel("Username").setDescription("Web interface username. Set webPassword to enable "
				+ AppInfo.getDisplayName() + " web interface authentication.");
		// Marked secret, so the editor treats it as a password field.
		cs.add("webPassword").setLabel("Password").setDescription("Web interface password.").setSecret();
		cs.addFieldSet("Role assignments for SSO Users")
				.setDescription("Role assignments for web interface users authenticated by SSO.");
		// Row schema for one SSO user's console roles: a required user DN picked from a tree plus
		// five permission flags, all off by default.
		ConfigSection kshieldUserSubschema = new ConfigSection("kshieldUser");
		kshieldUserSubschema.setNestedResourceKeys(true);
		kshieldUserSubschema.add("dn").setRequired().setEditorType("TreeSelect").setItemClass("user.dn");
		kshieldUserSubschema.add("adminUser", false).setNote("m:cfg.kshieldUser.adminUser.note");
		kshieldUserSubschema.add("messagingUser", false).setNote("m:cfg.kshieldUser.messagingUser.note");
		kshieldUserSubschema.add("tokenmanEditPerm", false).setNote("m:cfg.kshieldUser.tokenmanEditPerm.note");
		kshieldUserSubschema.add("tokenmanEditTemp", false).setNote("m:cfg.kshieldUser.tokenmanEditTemp.note");
		kshieldUserSubschema.add("dynamicGroupsUser", false).setNote("m:cfg.kshieldUser.dynamicGroupsUser.note");

		// csvFields fixes the column order used for the CSV form of the rows and must list the
		// same keys as the subschema above; a new flag added to the subschema needs adding here
		// too.
		cs.add("kshieldUsers", kshieldUserSubschema, KShieldUser.class).setMultivalue()
				.set("csvFields", "dn,adminUser,messagingUser,tokenmanEditPerm,tokenmanEditTemp,dynamicGroupsUser");
		// Hidden switches below stay out of the normal editor unless showHiddenOptions reveals
		// them.
		cs.add("debugLog", false).setHidden();
		cs.add("caKeystorePassword").setSecret().setHidden();
		cs.add("showHiddenOptions", false).setHidden();
		// Entries are split on commas. Per the value description, each entry is the NAT device's
		// address, not the station behind it.
		cs.add("natExceptions").setHidden().setMultivalue().setMultiValueSeparator(',').setLabel("NAT Exceptions")
				.setDescription("Allow connection from these IP addresses even if the client is behind NAT.")
				.setValueLabel("allowed client IP address")
				.setValueDescription("IP address of client allowed to connect from behind NAT (it's the NAT interface IP, not the station IP) -  for testing only.");
		// Caps concurrent HTTP connections at 5000 by default, with 20 worker threads started
		// initially.
		cs.add("httpMaxTotalConnections", 5000).setHidden()
				.setDescription("Maximum number of concurrent HTTP connections allowed.");
		cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
		// Stats history length is statsStepCount times statsStepSeconds: with the defaults, 48
		// slots of 3600 s each hold 172800 s, two days. The description notes that changing the
		// count requires clearing the stats folder while stopped.
		cs.add("statsStepCount", 48).setHidden()
				.setDescription("How many time slots (steps) are stored in stats database. If you change this, stop "
						+ AppInfo.getDisplayName() + ", delete files in stats folder, start " + AppInfo.getDisplayName() + ".");
		cs.add("statsStepSeconds", 3600).setHidden()
				.setDescription("Stats time slot size (in seconds) - default is 3600 = 1 hour.");
		// 10 * 60 gives a 600 s, ten minute, save interval.
		cs.add("statsAutoSaveFreqSeconds", 10 * 60).setHidden()
				.setDescription("How often stats are saved to disk (in seconds).");
		// Offline LDAP servers are re-tested every 300 s by default; the value is edited as a time
		// interval.
		cs.add("connectorTestIntervalSeconds", 300).setHidden()
				.setDescription("Time between offline LDAP server tests.").setEditorType("TimeInterval");
		// Test and demo switches; all three mock options default to false.
		cs.add("mock", false).setHidden()
				.setDescription("Use mock implementation of SSO module - for testing only - don't enable!");
		cs.add("mockUsers", false).setHidden().setDescription(
				"Return list of users even if no user is authenticated - for testing and DEMO purpose - don't enable!");
		cs.add("mockAuth", false).setHidden().setDescription("Allow special " + AppInfo.getDisplayName()
				+ " client to fake it's IP address - it's for testing only - don't enable!");
		cs.add("cmd", false).setHidden();
		// Defaults to false so the configuration file is not served from the web interface without
		// a password.
		cs.add("unsecureConfigAccess", false).setHidden()
				.setDescription("Allow access to configuration file from web interface even if not secured by password.");
		cs.add("showClusteringConfig", false).setHidden().setLabel("Show clustering config (experimental)");
		cs.add("x-enableRrdStats", false).setHidden().setLabel("Enable next-gen stats.");
		// Schema version of the stored configuration; upgradeFromV8 overwrites it with
		// CONFIG_VERSION.
		cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

		// logging
		cs = newSection(LOGGING_SECTION_KEY);
		// logging is a single section. diagnosticLogMode selects which traffic is written to the
		// diagnostic log, and the two IP filters below appear only for the modes they apply to.
		cs.add("diagnosticLogMode", LogService.DiagnosticLogMode.DEFAULT).setLabel("Diagnostic log mode").setDescription(
				"This option limits the type and level of information written to the diangostic log files.");
		// Number of log lines shown in the viewer; the validator at the end of the section bounds
		// it to 10..1000000.
		cs.add("diagnosticLogDisplayLines", 10000).setRequired();
		// Client IP filter, comma separated, shown only in CLIENT mode. An empty list means every
		// client is logged, as the description states.
		cs.add("diagnosticLogClientIP").setLabel("Client IP").setOptional().setMultivalue().setSeparator(',').setValueLabel(
				"Client IP address").setValueDescription(
						"Enable diagnostic log for " + AppInfo.getDisplayName() + " client with this IP address.").setDescription(
								"Limits diagnostic log by client IP address. If no IP address is provided, all client communication is logged.").displayIf(
										"diagnosticLogMode", "CLIENT");
		// Request source IP filter, shown for any of the API, SAML, OIDC and RADIUS modes; an
		// empty list logs all requests.
		cs.add("diagnosticLogSourceIP").setLabel("Request IP").setOptional().setMultivalue().setSeparator(',').setValueLabel(
				"Request source IP address").setValueDescription("Enable diagnostic log for HTTP request coming from this IP address.").setDescription(
						"Limits diagnostic log by request source IP address. If no IP address is provided, all requests are logged.").displayIf(
								"diagnosticLogMode", "API", "SAML", "OIDC", "RADIUS");
		cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));

		// Audit and syslog sections are built by helpers so the constructor keeps its section
		// order: logging, audit log, syslog, then API keys.
		createAuditLogSection();

		createSyslogSection();

		// API Key Authorization
		cs = newSectionTemplate("apiAuth");
		// apiAuth is a template with one instance per API key. The key itself is shown read-only
		// in a monospaced editor and starts as "-"; the remaining fields limit what the key may
		// do, from which addresses and against which connectors.
		cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this API key.");
		addDescription(cs);
		cs.add("apiKey", "-").setEditorClass("monospaced").setReadOnly();
		cs.add("sendMessageAllowed", false).setNote("m:cfg.sendMessageAllowed.note");
		cs.add("universalPasswordAllowed", false).setNote("m:cfg.universalPasswordAllowed.note");
		cs.add("authIPAddress").setMultivalue();
		// Items come from the connector.instances class, the same "connectors" instance group that
		// the ldap and azureAd templates join.
		cs.add("authConnectors").setMultivalue().setItemClass("connector.instances");
		cs.add("defaultApiLevel", APILevel.DEFAULT);
		// Runs before values of an apiAuth instance are set. An enabled key while the api
		// section's apiAuthRequired is false only yields a warning, because the key is then
		// optional for callers; a bad or missing value yields an error tied to the offending key.
		cs.addBeforeSetCallback(new ConfigValuesProcessor() {

			@Override
			public void process(ConfigValues vals, Messages msg) {
				try {
					if (vals.getBoolean("enabled")) {
						// Reads the api section through the owning Config rather than this
						// instance's values, since apiAuthRequired is declared in that separate
						// section.
						boolean required = vals.getConfig().getSection("api").getBoolean("apiAuthRequired");
						if (!required) {
							msg.addWarning("m:cfg.apiAuthRequiredEnabled");
						}
					}
				} catch (ConfigValueFormatException | ConfigValueMissingException e) {
					msg.addError(e.getMessage()).addKey(e.getKey());
				}

			}
		});

		// LDAP Connector
		cs = newSectionTemplate("ldap");
		// ldap is the LDAP connector template. Instances get IDs under ldapInstanceID and join the
		// "connectors" group, which the interface, RADIUS server, API key and dynamic group
		// sections use to pick connectors.
		cs.setInstanceIDKey("ldapInstanceID");
		cs.setInstanceGroup("connectors");
		cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this connector.");
		addDescription(cs);

		// configure connection to ldap server
		cs.addFieldSet("m:cfg.ldapconnection.title").setDescription("m:cfg.ldapconnection.desc");
		// Server type drives most displayIf conditions below: EDIR, AD and GENERIC show the
		// manager credentials, while EMBEDDED hides them and has them filled by the
		// before-validate callback.
		cs.add("ldapServerType", LDAPServerType.GENERIC);
		// Read-only TextDisplay note, shown only for the AD type; the @noescape: prefix on its
		// value marks the HTML link inside it.
		cs.add("ldapInfo", "@noescape:" + "To prepare your Active Directory, please follow the provided "
				+ "<a target=\"_blank\"  href=\"kshield_ad_setup.page\">detailed setup guide.</a>").displayIf("ldapServerType",
						LDAPServerType.AD.name()).setReadOnly().setLabel("Note:").setDescription("").setEditorType(
								"TextDisplay");

		// Row schema for one LDAP server address, defaulting to port 636 with SSL on; rows bind to
		// ServerAddress.
		ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
		ldapServerSubschema.setNestedResourceKeys(true);
		ldapServerSubschema.add("host").setRequired();
		ldapServerSubschema.add("port", 636).setRequired();
		ldapServerSubschema.add("ssl", true);

		// At least one server row is required, and the connection validator further down receives
		// the whole list.
		cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
		cs.add("loadBalancing", false); // allow ldap load-balancing algorithm
		// Manager DN is required but only displayed for EDIR, AD and GENERIC, so for EMBEDDED the
		// value is supplied by the callback from the embedded server section.
		cs.add("mgrUser").setRequired().setExample("e.g. cn=kshieldmgr,o=org or cn=kshieldmgr,cn=Users,dc=DOMAIN,dc=local")
				.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(),
						LDAPServerType.GENERIC.name());
		cs.add("mgrPassword").setRequired().setSecret().displayIf("ldapServerType", LDAPServerType.EDIR.name(),
				LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("validateAcls", true).displayIf(ADMIN_PASSWORD_PATTERN, "ldapServerType", LDAPServerType.EDIR.name());
		// Number of kept-alive LDAP connections, 8 by default.
		cs.add("ldapConnectionPoolSize", 8).setLabel("ClientConnection pool size").setDescription(
				"Number of LDAP connections " + AppInfo.getDisplayName() + " will keep alive to improve performance of LDAP requests.");

		// authentication
		cs.addFieldSet("m:cfg.ldapauth.title").setDescription("m:cfg.ldapauth.desc");
		// Defaults to "root", shown for the three external server types. With AD a separate
		// validator below demands a non-empty search base.
		cs.add("searchBase", "root").setExample("m:cfg.searchBase.example").displayIf("ldapServerType",
				LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
		// Alias dereferencing defaults to NEVER.
		cs.add("derefAliases", DerefAliases.NEVER);

		// set search page size
		cs.add("searchPageSize", 1000).setLabel("Search Page Size").setDescription("When set to greater than zero, "
				+ AppInfo.getDisplayName() + " will use Simple Paged Result extended control to retrieve LDAP search results in pages of given number of entries. Some LDAP servers - for example, Active Directory servers - have a default server-side limit of 1000 entries returned in signle response. Setting . Search Page Size to 1000 or lower will allow " + AppInfo.getDisplayName() + " to retrieve more results using multiple requests. When set to 0 no paging is used and only single request is used to retrieve all results. This setting is used mainly in LDAP Viewer and group membership resolution.");

		// Include and exclude lists are comma separated DNs that widen or narrow who may
		// authenticate; both are optional.
		cs.add("include").setLabel("Include").setOptional().setMultivalue().setSeparator(',').setValueLabel(
				"included FDN").setValueDescription(
						"Included FDNs e.g.  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>").setDescription(
								"List of FDNs allowed for authentication.<br/><br/>example: <strong>o=org</strong> or <strong>cn=Administrator,cn=Users,dc=dom,dc=local</strong>");
		cs.add("exclude").setLabel("Exclude").setOptional().setMultivalue().setSeparator(',').setValueLabel(
				"excluded FDN").setValueDescription(
						"Excluded FDNs e.g.  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>").setDescription(
								"List of FDNs excluded from authentication.<br/><br/>example: <strong>o=org</strong> or <strong>cn=Administrator,cn=Users,dc=dom,dc=local</strong>");

		// Manual method
		cs.add("enableManualMethod", true).setNote("m:cfg.enableManualMethod.desc");
		// Manual login attributes
		cs.add("mmLoginAttributes").setLabel("Manual Login attributes").setOptional().setMultivalue().setSeparator(
				',').setValueLabel("Login attribute").setValueDescription("Attribute used to search for LDAP user object during manual authentication.").setDescription(
						"List of attributes used to search for LDAP user object during manual authentication.<br/><br/>example: <strong>mmLoginAttributes</strong>= cn,uid").displayIf(
								"enableManualMethod", "true");
		// Kerberos for manual authentication
		cs.add("useKerberos", false).setNote("m:cfg.useKerberos.note").displayIf("enableManualMethod",
				"true").displayIf("ldapServerType", LDAPServerType.AD.name());
		// Kerberos KDC settings show only when both useKerberos and enableManualMethod are true;
		// the KDC port defaults to 88 and the principal to krbtgt.
		cs.add("kdcHost").displayIf("useKerberos", "true").displayIf("enableManualMethod", "true");
		cs.add("kdcPort", 88).displayIf("useKerberos", "true").displayIf("enableManualMethod", "true");
		cs.add("kerberosServerPrincipal", "krbtgt").displayIf("useKerberos", "true").setHidden().displayIf(
				"enableManualMethod", "true");
		cs.add("kerberosRealm").displayIf("useKerberos", "true").displayIf("enableManualMethod", "true");

		// EDir method
		cs.add("enableEDIRMethod", true).displayIf("ldapServerType", LDAPServerType.EDIR.name());

		// AD method
		cs.add("enableADMethod", true).displayIf("ldapServerType", LDAPServerType.AD.name());

		// AD with Kerberos
		cs.add("enableKerberosMethod", false).displayIf("ldapServerType", LDAPServerType.AD.name());

		// generic
		cs.add("enableUIDMethod", false);

		// HW Token
		cs.add("enableHWTokenMethod", false).setNote("m:cfg.enableHWTokenMethod.note");

		// RADIUS authentication
		cs.add("enableRadiusAuth", true).setNote("m:cfg.enableRadiusAuth.note").setHidden();

		// SAML authentication
		cs.add("enableSAMLMethod", false).setNote(
				"You must add at least one SAML Identity Provider in SAML SP configuration section.");
		// Hidden per-connector test flag, default false.
		cs.add("mockAuth", false).setHidden();
		// Selector over samlidps instances, shown only when enableSAMLMethod is true. The
		// "required" class is visual; emptiness is rejected by the conditional validator added
		// after the attribute fields.
		cs.add("samlAuthIdentityProvider", new SectionInstances(this, SAMLIDP_SECTION_KEY, false)).displayIf(
				"enableSAMLMethod", "true").setFieldClass("required");

		// SAML Service Providers
		cs.add("samlServiceProviders").setMultivalue().setItemClass(SAMLSP_SECTION_KEY + ".instances");

		// OIDC clients
		cs.add("oidcClients").setMultivalue().setItemClass(OIDCCLIENT_SECTION_KEY + ".instances");

		// EDIR - Auth Params
		cs.addFieldSet("m:cfg.edirAuthParams.label").setDescription("m:cfg.edirAuthParams.desc").displayIf("ldapServerType",
				LDAPServerType.EDIR.name());
		// Description states the option relies on an attribute mapping made on the directory side;
		// without it the update does not work as intended.
		cs.add("enableNetworkAddressUpdate", false).setLabel("Network address update").setDescription(
				"Enables updating of networkAddress LDAP attribute for authenticated clients (when set to true)."
						+ "<br/><br/>" + AppInfo.getDisplayName()
						+ " provides it's own user object attribute '" + "tdpSSONetworkAddress"
						+ "' which you should map (in iManager) to LDAP attribute name 'networkAddress'. You must also add secondary mapping to itself (" + "tdpSSONetworkAddress" + "). Don't use this option without the mapping, it will not work as intended. ");
		// Token lifetime and reuse window, in seconds: with the defaults a token lives 360 s and
		// can be reused while at least 180 s remain, which is its first 180 s.
		cs.add("maxTokenAge", 360).setLabel("Max token age").setEditorType("TimeInterval").setDescription(
				"Maximum age in seconds for authentication token. Tokens are automatically deleted after this time.").displayIf(
						"enableEDIRMethod", "true");
		cs.add("minTokenValidity", 180).setLabel("Min token validity").setEditorType("TimeInterval").setDescription(
				"Token with remaining lifetime longer than this value can be reused for client authentication.").displayIf(
						"enableEDIRMethod", "true");
		// Hidden optional tree name filter.
		cs.add("allowedTreeName").setOptional().setHidden();
		// EDIR - SSO Objects and Naming attributes
		cs.add("customAttributes", false).displayIf("enableEDIRMethod", "true");
		cs.addFieldSet("m:cfg.edirCustomAttrs.label").setDescription("m:cfg.edirCustomAttrs.desc").displayIf(
				"customAttributes", "true").displayIf("ldapServerType", LDAPServerType.EDIR.name());
		// Custom eDirectory class and attribute names, all empty by default; their fieldset only
		// shows when customAttributes is true and the type is EDIR.
		cs.add("auxiliaryClassName", "").setExample("m:cfg.auxiliaryClassName.example");
		cs.add("tokenAttribute", "").setOptional().setExample("attribute used to store authentication tokens when eDirectory method is enabled");
		cs.add("networkAddressAttribute", "").setOptional();

		// Active Directory - Auth Params
		cs.addFieldSet("m:cfg.adAuthParams.label").setDescription("m:cfg.adAuthParams.desc").displayIf("ldapServerType",
				LDAPServerType.AD.name());
		// With ntlmAuthEnabled false the allowed domain list is shown; with it true the NTLM
		// fields below are shown instead.
		cs.add("ntlmAuthEnabled", false);
		cs.add("allowedDomains").setLabel("Allowed Domains").setOptional().setMultivalue().setValueDescription(
				"Allowed AD domain name list.").setValueLabel("Domain").setSeparator(',').setDescription(
						"List of full Active Directory domain names (e.g. yourdomain.local or yourcompany.com) that are allowed to authenticate. Clients authenticating from domains not listed here are rejected. If not set, then  authentication from all domains is allowed.").displayIf(
								"ntlmAuthEnabled", "false");

		// Active Directory - NTLM EDIR
		cs.add("ntlmAuthDomain", "").displayIf("ntlmAuthEnabled",
				"true").setExample("e.g. yourdomain.local").setFieldClass("required");
		// NTLM fields default to empty strings and carry the "required" class; when NTLM is
		// enabled, each is checked non-empty by the validator chain further down.
		cs.add("ntlmAuthDCHost", "").displayIf("ntlmAuthEnabled",
				"true").setExample("e.g. DCSERVERNAME.yourdomain.local or 192.168.0.10").setFieldClass("required");
		cs.add("ntlmAuthDCName", "").displayIf("ntlmAuthEnabled", "true").setExample(
				"e.g. DCSERVERNAME (NETBIOS or DNS name of Domain Controller server)").setFieldClass("required");
		cs.add("ntlmAuthServiceAccount", "").displayIf("ntlmAuthEnabled", "true").setExample("e.g. KEYSHIELDSSO").setFieldClass(
				"required");
		cs.add("ntlmAuthServicePassword", "").setSecret().displayIf("ntlmAuthEnabled", "true").setFieldClass("required");

		// Active Directory - Kerberos Params
		cs.addFieldSet("m:cfg.krb5AuthParams.label").setDescription("m:cfg.krb5AuthParams.desc").displayIf(
				"enableKerberosMethod", "true");
		cs.add("kerberosInfo", "@noescape:" + "For information on how to obtain service principal and keytab, see "
				+ "<a target=\"_blank\"  href=\"kshield_ad_setup.page#kerberos\">Kerberos Authentication Method setup</a>.").displayIf(
						"ldapServerType", LDAPServerType.AD.name()).setReadOnly().setLabel("Note:").setDescription("").setEditorType(
								"TextDisplay");
		// Service principal for the Kerberos method; non-empty is enforced only when the connector
		// and enableKerberosMethod are both on.
		cs.add("kerberosServicePrincipal").setExample("KS/serverhost@YOURDOMAIN.LOCAL");
		// Keytab choices come from files with the keytab extension under files/kerberos/keytabs,
		// resolved through the FilePathProvider. The download link carries a {{__model_id__}}
		// placeholder that the editor fills with the form's model id.
		cs.add("kerberosKeytab",
				new DirFileProvider(filePathProvider.getPath("files/kerberos/keytabs"), "keytab", false))
				.setExample("provide Kerberos keytab file").setFieldClass("required").set("downloadUri",
						"../private/downloadKeytab?key=kerberosKeytab&formId={{__model_id__}}");
		// Allowed Kerberos clock skew, 5 * 60 = 300 s.
		cs.add("kerberosClockSkew", 5 * 60).setEditorType("TimeInterval");

		// LDAP attributes
		cs.addFieldSet("m:cfg.ldapattr.title").setDescription("m:cfg.ldapattr.desc");
		// userIdAttribute defaults to cn and guidAttribute to GUID; both name LDAP attributes
		// returned to API callers.
		cs.add("userIdAttribute", "cn").setLabel("User ID attribute").setDescription(
				"LDAP attribute returned as a screenName (username) attribute by " + AppInfo.getDisplayName() + ".");
		cs.add("guidAttribute", "GUID").setLabel("GUID attribute").setDescription(
				"LDAP attribute returned as x-GUID (globally unique id) attribute by " + AppInfo.getDisplayName() + ".");
		// Token attribute names show only when the HW token method is on and the type is EDIR, AD
		// or GENERIC; for EMBEDDED the callback writes the same three default names.
		cs.add("hwTokenIDAttribute", "tdpSSOTokenPerm").setFieldClass("required").displayIf("enableHWTokenMethod", "true").displayIf(
				"ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("hwTokenTempIDAttribute", "tdpSSOTokenTemp").displayIf("enableHWTokenMethod", "true").displayIf("ldapServerType",
				LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("hwTokenAuxiliaryClassName", "tdpSSOTokenUser").setExample("m:cfg.hwTokenAuxiliaryClassName.example").displayIf(
				"enableHWTokenMethod", "true").displayIf("ldapServerType", LDAPServerType.EDIR.name(),
						LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		// Comma separated list of extra attributes the API may return, also handed to the schema
		// validator below so the names are checked against the server.
		cs.add("optionalAPIAttributes").setLabel("Optional API attributes").setMultivalue().setSeparator(',').setValueLabel(
				"LDAP attribute").setValueDescription(
						"Name of the LDAP attribute that can be retrieved using " + AppInfo.getDisplayName()
								+ " API. Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.")
				.setDescription(
						"List of LDAP attributes that can be retrieved using userByIP?attributes=attr1,attr2,attrN  SSO API query."
								+ " Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user."
								+ "<br/><br/>example: <strong>optionalAPIAttributes</strong>=mail,x-memberOf,cn");

		// forwarded attributes
		cs.add("readUniversalPassword", false).displayIf(ADMIN_PASSWORD_PATTERN, "ldapServerType",
				LDAPServerType.EDIR.name());

		// Runs only when enableHWTokenMethod is true: the permanent token attribute must then be
		// non-empty and is paired with the temporary one in a UniqueValueValidator.
		cs.addValidator(new ConditionalValidator("enableHWTokenMethod", new ValidatorChain(
				new NonEmptyStringValidator("hwTokenIDAttribute", "When HW Token authentication is enabled, Token ID attribute name is required."),
				new UniqueValueValidator("hwTokenTempIDAttribute", "hwTokenIDAttribute"))));
		// A connector with SAML authentication must name an identity provider; an empty selection
		// fails with the message below.
		cs.addValidator(new ConditionalValidator("enableSAMLMethod", new ValidatorChain(
				new NonEmptyStringValidator("samlAuthIdentityProvider",
						"When SAML Authentication is enabled, you must select SAML IDP that the KeyShield SSO client will use for authentication."))));

		// Attribute aliases
		ConfigSection attrAliasSubschema = new ConfigSection("attributeAlias");
		// Row schema for attribute aliases: alias and source attribute are required. mappingRegex
		// appears only for the MATCHED and MATCHED_OR_FIRST mappings, and prefix or postfix text
		// only when their own switch is on.
		attrAliasSubschema.setNestedResourceKeys(true);
		attrAliasSubschema.add("alias").setRequired();
		attrAliasSubschema.add("attribute").setRequired();
		attrAliasSubschema.add("aliasFormat", AliasFormat.DEFAULT);
		attrAliasSubschema.add("aliasMapping", AliasMapping.IDENTITY);
		attrAliasSubschema.add("mappingRegex", "").setFieldClass("required").displayIf("aliasMapping",
				AliasMapping.MATCHED.name(), AliasMapping.MATCHED_OR_FIRST.name());
		attrAliasSubschema.add("addPrefix", false);
		attrAliasSubschema.add("aliasPrefix").setFieldClass("required").displayIf("addPrefix", "true");
		attrAliasSubschema.add("addPostfix", false);
		attrAliasSubschema.add("aliasPostfix").setFieldClass("required").displayIf("addPostfix", "true");
		// Optional list of alias rows bound to AttributeAlias.
		cs.add("attributeAliases", attrAliasSubschema, AttributeAlias.class).setMultivalue().setOptional();

		// handle setting embedded ldap config parameters
		Config config = this;
		// Runs before validation, so the LDAP connection check added afterwards sees the embedded
		// server's manager DN and password instead of whatever the hidden fields held.
		cs.addBeforeValidateCallback(new ConfigValuesProcessor() {

			@Override
			public void process(ConfigValues vals, Messages msg) {
				// The stored type is compared with the enum's name, so only the exact value
				// EMBEDDED triggers the overrides; other types keep their own values.
				if (LDAPServerType.EMBEDDED.name().equals(vals.getValue("ldapServerType"))) {
					// Copies the embedded server's manager DN and password, fixes the search base
					// to ou=users and sets the three token attribute names to the same defaults
					// the fields already declare.
					vals.set("mgrUser", config.get("embeddedLDAPManager"));
					vals.set("mgrPassword", config.get("embeddedLDAPManagerPassword"));
					vals.set("searchBase", "ou=users");
					vals.set("hwTokenIDAttribute", "tdpSSOTokenPerm");
					vals.set("hwTokenTempIDAttribute", "tdpSSOTokenTemp");
					vals.set("hwTokenAuxiliaryClassName", "tdpSSOTokenUser");
				}
			}
		});

		// Validation
		cs.addValidator(new ConditionalValidator("enabled", new ValidatorChain(
				new LDAPValidator("ldapServers", "mgrUser", "mgrPassword").checkObjectExistence("searchBase"),
				new LDAPSchemaValidator("ldapServers", "mgrUser", "mgrPassword", "optionalAPIAttributes"),
				new ConditionalValidator("ldapServerType", LDAPServerType.EDIR.name(),
						new ConditionalValidator("enableEDIRMethod", "true", new ValidatorChain(
								new EDirSchemaValidator("ldapServers", "mgrUser", "mgrPassword", "customAttributes", "auxiliaryClassName",
										"networkAddressAttribute", "tokenAttribute", "enableHWTokenMethod", "hwTokenIDAttribute",
										"hwTokenTempIDAttribute", "hwTokenAuxiliaryClassName"),
								new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase", "customAttributes",
										"networkAddressAttribute", "tokenAttribute", "enableHWTokenMethod", "hwTokenIDAttribute",
										"hwTokenTempIDAttribute"))))
		)));
		// After the connection, schema and eDirectory checks above, which all apply only to
		// enabled connectors, an enabled AD connector also needs a non-empty search base;
		// searching from the tree root is rejected for that type.
		cs.addValidator(new ConditionalValidator("enabled", new ConditionalValidator("ldapServerType", LDAPServerType.AD.name(),
				new NonEmptyStringValidator("searchBase",
						"Search from the root of the directory tree is not supported with Active Directory. Please specify search base at least at the domain level (e.g "
								+ "dc=domain,dc=local)."))));
		// For an enabled connector with NTLM on, the NTLM settings are validated together,
		// followed by a non-empty check on each of the five fields, each with its own message.
		cs.addValidator(new ConditionalValidator("enabled", new ConditionalValidator("ntlmAuthEnabled", new ValidatorChain(
				new NTLMAuthenticationValidator("ntlmAuthDomain", "ntlmAuthDCHost", "ntlmAuthDCName", "ntlmAuthServiceAccount",
						"ntlmAuthServicePassword"),
				new NonEmptyStringValidator("ntlmAuthDomain", "Missing Active Directory domain name value (e.g. yourdomain.local)!"),
				new NonEmptyStringValidator("ntlmAuthDCHost", "Missing Domain Controller hostname/IP address value!"),
				new NonEmptyStringValidator("ntlmAuthDCName", "Missing Domain Controller NETBIOS/DNS name value (e.g. DCSERVER1)!"),
				new NonEmptyStringValidator("ntlmAuthServiceAccount", "Missing Netlogon service account name!"),
				new NonEmptyStringValidator("ntlmAuthServicePassword", "Missing Netlogon service account password!")))));
		// Kerberos method needs a service principal, but only on an enabled connector with
		// enableKerberosMethod set.
		cs.addValidator(new ConditionalValidator("enabled", new ConditionalValidator("enableKerberosMethod",
				new ValidatorChain(new NonEmptyStringValidator("kerberosServicePrincipal", "Missing Kerberos Service Principal value ("
						+ "e.g. KS/192.168.100.22@YOURDOMAIN.LOCAL)!")))));
		// Unconditional: every ldap instance must have a manager password, including disabled
		// ones; for EMBEDDED the before-validate callback supplies it.
		cs.addValidator(new NonEmptyStringValidator("mgrPassword", "Missing password value!"));

		// Azure AD Connector
		cs = newSectionTemplate("azureAd");
		// azureAd is the cloud directory connector template. It joins the same "connectors" group
		// as ldap, so connector pickers list both kinds, and its instance IDs live under
		// azureAdInstanceID.
		cs.setInstanceIDKey("azureAdInstanceID");
		cs.setInstanceGroup("connectors");
		cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this connector.");
		addDescription(cs);

		// configure connection to Azure AD
		cs.addFieldSet("m:cfg.azureAdConnection.title").setDescription("m:cfg.azureAdConnection.desc");

		// Tenant, client ID and secret are all required; the secret is masked.
		cs.add("azureAdDomain").setRequired().setExample("mycompany.onmicrosoft.com");
		cs.add("tenantId").setRequired();
		cs.add("clientId").setRequired();
		cs.add("clientSecret").setRequired().setSecret();

		// authentication
		cs.addFieldSet("m:cfg.azureAdAuth.title").setDescription("m:cfg.azureAdAuth.desc");

		// Manual method
		cs.add("enableManualMethod", true).setNote("m:cfg.enableManualMethod.desc");
		// Manual login attributes
		cs.add("mmLoginAttributes").setLabel("Manual Login attributes").setOptional().setMultivalue().setSeparator(',').setValueLabel(
				"Login attribute").setValueDescription("Attribute used to search for LDAP user object during manual authentication.").setDescription(
						"List of attributes used to search for LDAP user object during manual authentication.<br/><br/>example: <strong>mmLoginAttributes</strong>= cn,uid").displayIf(
								"enableManualMethod", "true");

		// generic
		cs.add("enableUIDMethod", false);

		// HW Token
		cs.add("enableHWTokenMethod", false).setNote("m:cfg.enableHWTokenMethod.note");

		// RADIUS authentication
		cs.add("enableRadiusAuth", true).setNote("m:cfg.enableRadiusAuth.note").setHidden();

		// SAML authentication
		cs.add("enableSAMLMethod", false).setNote(
				"You must add at least one SAML Identity Provider in SAML SP configuration section.");
		// Same hidden test flag and IdP selector as in the ldap template; the SAML conditional
		// validator below enforces the selection.
		cs.add("mockAuth", false).setHidden();
		cs.add("samlAuthIdentityProvider", new SectionInstances(this, SAMLIDP_SECTION_KEY, false)).displayIf("enableSAMLMethod",
				"true").setFieldClass("required");

		// SAML Service Providers
		cs.add("samlServiceProviders").setMultivalue().setItemClass(SAMLSP_SECTION_KEY + ".instances");

		// authentication params
		cs.addFieldSet("m:cfg.azureAdAttr.title").setDescription("m:cfg.azureAdAttr.desc");
		// Defaults the user ID to userPrincipalName instead of cn as in the ldap template;
		// guidAttribute keeps the GUID default.
		cs.add("userIdAttribute", "userPrincipalName").setLabel("User ID attribute").setDescription(
				"Entra ID attribute returned as a screenName (username) attribute by " + AppInfo.getDisplayName() + ".");
		cs.add("guidAttribute", "GUID").setLabel("GUID attribute").setDescription(
				"Entra ID attribute returned as x-GUID (globally unique id) attribute by " + AppInfo.getDisplayName() + ".");
		cs.add("hwTokenIDAttribute", "tdpSSOTokenPerm").setFieldClass("required").displayIf("enableHWTokenMethod", "true").displayIf(
				"ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("hwTokenTempIDAttribute", "tdpSSOTokenTemp").displayIf("enableHWTokenMethod", "true").displayIf("ldapServerType",
				LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());

		// Validation
		cs.addValidator(new ConditionalValidator("enableHWTokenMethod", new ValidatorChain(
				new NonEmptyStringValidator("hwTokenIDAttribute", "When HW Token authentication is enabled, Token ID attribute name is required."),
				new UniqueValueValidator("hwTokenTempIDAttribute", "hwTokenIDAttribute"))));
		// Mirrors the ldap template: when enableSAMLMethod is on, the IdP selector must not be
		// empty.
		cs.addValidator(new ConditionalValidator("enableSAMLMethod", new ValidatorChain(
				new NonEmptyStringValidator("samlAuthIdentityProvider",
						"When SAML Authentication is enabled, you must select SAML IDP that the KeyShield SSO client will use for authentication."))));

		// Attribute aliases
		ConfigSection azureAttrAliasSubschema = new ConfigSection("attributeAlias");
		// Reduced alias row schema: same alias, attribute, format, mapping and mapping regex
		// fields as the ldap version, without the prefix and postfix options.
		azureAttrAliasSubschema.setNestedResourceKeys(true);
		azureAttrAliasSubschema.add("alias").setRequired();
		azureAttrAliasSubschema.add("attribute").setRequired();
		azureAttrAliasSubschema.add("aliasFormat", AliasFormat.DEFAULT);
		azureAttrAliasSubschema.add("aliasMapping", AliasMapping.IDENTITY);
		azureAttrAliasSubschema.add("mappingRegex", "").setFieldClass("required").displayIf("aliasMapping",
				AliasMapping.MATCHED.name(), AliasMapping.MATCHED_OR_FIRST.name());
		// Optional alias rows bound to AttributeAlias, the same class as for ldap connectors.
		cs.add("attributeAliases", azureAttrAliasSubschema, AttributeAlias.class).setMultivalue().setOptional();

		// IF section
		cs = newSectionTemplate("if");
		// if is the template for client listening interfaces, each with its own address, port,
		// optional SSL certificate, NAT handling and set of LDAP connectors.
		addDescription(cs);
		// Defaults to 0.0.0.0. The validators below only accept that address when a separate
		// client-facing address is configured.
		cs.add("serverAddress", "0.0.0.0").setLabel("Interface address")
				.setDescription("IP address/hostname on which " + AppInfo.getDisplayName()
						+ " server will listen for incoming client connections.")
				.setExample("0.0.0.0");
		// Listening port defaults to 9011 and is checked against 1..65535.
		cs.add("serverPort", 9011).setLabel("Interface port").setDescription("TCP port on which " + AppInfo.getDisplayName()
				+ " server will listen for incoming client connections.").setExample("default port is 9011");
		cs.add("ssl", false);
		cs.add("sslCertificate").setEditorType("TreeSelect").setItemClass("certificate").setFieldClass("required").displayIf("ssl",
				"true");
		// NAT handling defaults to NATMode.DENY; the hidden natExceptions field of the
		// authentication section lists addresses admitted from behind NAT.
		cs.add("natMode", NATMode.DENY);
		// When enabled, clientAddress and clientPort replace the listening address and port in the
		// generated client configuration.
		cs.add("overrideClientConfig", false).setLabel("Override server address").setNote(
				"Use another hostname/address and port in generated client configuration file.");
		cs.add("clientAddress").setLabel("Server address")
				.setDescription("IP address/hostname which client uses to connect to this interface.").setExample("e.g. 192.168.100.1").displayIf(
						"overrideClientConfig", "true");
		cs.add("clientPort", 9011).setLabel("Server port").setDescription("TCP port which client uses to connect to this interface.").setExample(
				"default port is 9011").displayIf("overrideClientConfig", "true");

		// Connectors for this interface come from the ldap instance group; at least one is
		// required.
		cs.add("ldap", new SectionGroupInstances(this, "ldap", false)).setRequired();

		cs.addValidator(new IntValueValidator("serverPort", 1, 65535));
		// Receives the address and port keys together.
		cs.addValidator(new ClientInterfacePortValidator("serverAddress", "serverPort"));
		cs.addValidator(new ConditionalValidator("ssl", new CertificateValidator("sslCertificate", true, KeyUsageFilter.SSL)));
		cs.addValidator(new ConditionalValidator("overrideClientConfig", new StringRegexValidator("serverAddress",
				"^(0\\.0\\.0\\.0.+|(?!0\\.0\\.0\\.0).*)$",
				"Client cannot use 0.0.0.0 as server IP address. Change address to specific IP address or use Server address override.")).negate());
		// With the override on, the client address must be non-empty and, by the same regex, not
		// exactly 0.0.0.0.
		cs.addValidator(new ConditionalValidator("overrideClientConfig",
				new ValidatorChain(
						new NonEmptyStringValidator("clientAddress",
								"You must enter a valid IP address or hostname that will be used in client configuration file."),
						new StringRegexValidator("clientAddress", "^(0\\.0\\.0\\.0.+|(?!0\\.0\\.0\\.0).*)$",
								"Cannot use 0.0.0.0 as server IP address"))));

		// create IF options
		cs = newSection("ifoptions");
		// ifoptions is one section of timeouts shared by client interfaces. Per the description,
		// idle connections are closed after this many seconds, and clients send keep-alives to
		// prevent it; the client template's keepaliveInterval default of 60 s sits well below the
		// 180 s default here.
		cs.add("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT).setLabel("ClientConnection timeout")
				.setDescription(
						"Client connection timeout. Client connections with no communication for specified timeout are closed by "
								+ AppInfo.getDisplayName() + " server. Client periodically (keepaliveInterval parameter in "
								+ "kshield.cfg" + ") sends keep-alive commands to prevent this.")
				.setEditorType("TimeInterval");
		// Hidden; per the description, a NOOP goes to each connection every connectionTimeout/2
		// seconds, 90 s with the default timeout.
		cs.add("pingAllClients", false).setHidden()
				.setDescription("Send NOOP packet to each connection every connectionTimeout/2 seconds.");
		// Timeout must lie in 1..3600 seconds.
		cs.addValidator(new IntervalValueValidator("connectionTimeout", 1, 60 * 60, 1, "m:cfg.connectionTimeout.outofrange"));

		// create broadcast configuration
		cs = newSection("broadcast");
		// broadcast is one section holding comma separated TCP broadcast targets written as
		// address:port, used to ask clients to reconnect after server startup.
		cs.add("broadcastTargets").setLabel("Broadcast networks").setMultivalue().setSeparator(',').setDescription(
				"List of TCP broadcast addresses for sending reconnect request after the " + AppInfo.getDisplayName()
						+ " server startup.<br/><br/>example: <strong>broadcastTargets</strong>=172.22.255.255:9011,192.168.5.255:9011,192.168.11.255:9011").setValueDescription(
								"TCP broadcast addresses for sending reconnect request after the " + AppInfo.getDisplayName()
										+ " server startup. <p>example: 172.22.255.255:9011</p>").setValueLabel(
												"Broadcast network address");
		cs.add("broadcastPort", 9011).setLabel("Broadcast port");
		cs.add("broadcastRepeatCount", 3).setLabel("Broadcast repeat");
		cs.add("broadcastRepeatDelayMS", 50).setLabel("Broadcast delay");
		// Bounds: port 1..65535, 1..100 repeats, 0..120000 ms delay between repeats; the defaults
		// 9011, 3 and 50 pass.
		cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
		cs.addValidator(new IntValueValidator("broadcastRepeatCount", 1, 100));
		cs.addValidator(new IntValueValidator("broadcastRepeatDelayMS", 0, 120000));

		cs = newSection(LDAPSRV_SECTION_KEY);
		// ldapsrv configures the embedded LDAP server. Turning it off does not delete its
		// database, as the note states.
		cs.add("enableEmbeddedLDAP", false).setLabel("Enabled").setDescription(
				"Check this to enable " + AppInfo.getDisplayName() + " embedded LDAP server.").setNote(
						"Note: Disabling embedded LDAP server will <b>NOT</b> delete LDAP server database!");
		cs.addFieldSet("m:cfg.eldapAddr.title").setDescription("m:cfg.eldapAddr.desc");
		cs.add("embeddedLDAPHost", "127.0.0.1").setRequired();
		cs.add("embeddedLDAPPort", 389).setRequired();
		cs.add("embeddedLDAPSSLEnabled", false);
		cs.add("embeddedLDAPHostSSL", "127.0.0.1").displayIf("embeddedLDAPSSLEnabled", "true").setFieldClass("required");
		cs.add("embeddedLDAPPortSSL", 636).displayIf("embeddedLDAPSSLEnabled", "true").setFieldClass("required");
		cs.add("embeddedLDAPCertificate").setEditorType("TreeSelect").setItemClass("certificate").setFieldClass(
				"required").displayIf("embeddedLDAPSSLEnabled", "true");
		cs.addFieldSet("m:cfg.eldapAuth.title").setDescription("m:cfg.eldapAuth.desc");
		// Admin and manager DNs are read-only; the manager DN and password are the values the ldap
		// template's callback copies into EMBEDDED connectors.
		cs.add("embeddedLDAPAdmin", "uid=admin,ou=system").setReadOnly();
		cs.add("embeddedLDAPPassword", "default").setRequired().setSecret();
		cs.add("embeddedLDAPManager", "cn=kshieldmgr,ou=users").setReadOnly();
		cs.add("embeddedLDAPManagerPassword", "default").setRequired().setSecret();
		// With SSL on, the SSL host must be non-empty, its port in 1..65535 and a suitable
		// certificate chosen; with SSL off none of this is checked.
		cs.addValidator(new ConditionalValidator("embeddedLDAPSSLEnabled", new ValidatorChain(
				new NonEmptyStringValidator("embeddedLDAPHostSSL", "m:cfg.err.valuemissing"),
				new IntValueValidator("embeddedLDAPPortSSL", 1, 65535),
				new CertificateValidator("embeddedLDAPCertificate", true, KeyUsageFilter.SSL))));
		// Plain listener port is always checked, whether or not the embedded server is enabled.
		cs.addValidator(new IntValueValidator("embeddedLDAPPort", 1, 65535));

		// begin new API section
		cs = newSection("api");
		// api is one section for API-wide settings: client certificate issuing, station key
		// pattern, whether API keys are mandatory and ping-before-lookup behaviour.
		cs.add("apiCertificate").setEditorType("TreeSelect").setItemClass("apiCertificate");
		// Certificate validity and not-before skew default to 60 and 15, edited as time intervals.
		cs.add("apiCertValidity", 60).setEditorType("TimeInterval").setDescription("API Certificate validity period.");
		cs.add("apiCertNotBeforeSkew", 15).setEditorType("TimeInterval");
		cs.add("stationKeyRegex");
		// Read by the apiAuth before-set callback, which warns when an enabled key exists while
		// this is off.
		cs.add("apiAuthRequired", false).setLabel("API Authorization required")
				.setDescription("If enabled, access to " + AppInfo.getDisplayName()
						+ " API without API key is forbidden - except for information about current IP (myip).");
		cs.add("defaultApiLevel", APILevel.DEFAULT).setHidden();
		cs.add("pingBeforeWhois", false).setNote("m:cfg.pingBeforeWhois.note");
		// Subnets in CIDR or address/mask form; only shown when pingBeforeWhois is on, with its
		// timeout defaulting to DEFAULT_PINGBEFOREWHOIS_TIMEOUT_MS.
		cs.add("pingBeforeWhoisSubnets").setMultivalue().setDescription(
				"IP subnets (e.g. 192.168.0.0/24 or 172.22.0.0/255.255.0.0) for which server will ping connected client to check if the connection is still active, before returning user info. <br/><br/><img src=\"images/ico16/warning.png\"/> This may slow down API responses considerably. Use only for subnets where IP address reuse is expected (such as VPN subnet).").displayIf(
						"pingBeforeWhois", "true");
		cs.add("pingBeforeWhoisTimeoutMS", DEFAULT_PINGBEFOREWHOIS_TIMEOUT_MS).displayIf("pingBeforeWhois", "true");
		// Subnet list is parsed by its own validator; ping timeout must lie in 50..60000 ms, so
		// the 5000 ms default passes.
		cs.addValidator(new SubnetListValidator("pingBeforeWhoisSubnets"));
		cs.addValidator(new IntValueValidator("pingBeforeWhoisTimeoutMS", 50, 60000));
		// Certificate check is conditioned on the apiCertificate field it validates, and uses the
		// API key usage filter.
		cs.addValidator(new ConditionalValidator("apiCertificate", new CertificateValidator("apiCertificate", true, KeyUsageFilter.API)));
		// stationKeyRegex must compile as a regular expression; otherwise the error uses the
		// regexinvalid message key.
		cs.addValidator(new RegexValidator("stationKeyRegex", "m:cfg.err.regexinvalid"));

		// Each pair adds this server's own settings for a protocol and then the template for the
		// external parties of that protocol: SAML IdP with its SP list, SAML SP with its IdP list,
		// OIDC provider with its client list.
		addKeyShieldSAMLIDPConfiguration();
		addExternalSAMLSPList();

		addKeyShieldSAMLSPConfiguration();
		addExternalSAMLIDPList();

		addKeyShieldOIDCRPConfiguration();
		addExternalOIDCClientList();

		// JWT Single Sign-on Service Providers
		cs = newSectionTemplate("jwtsp");
		// jwtsp is the template for JWT service providers: token claims, signing certificate, the
		// URLs users are sent to after a successful or failed check, and optional server-to-server
		// login, logout and start notifications.
		cs.setNestedResourceKeys(true);
		cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this JWT SP.");
		addDescription(cs);

		// configure JWT payload
		cs.add("issuer", "").setExample("e.g. https://kshield-test.domain.com");
		cs.add("audience", "").setExample("e.g. https://connect.test.kerio.com");
		// Required claim source for the token subject.
		cs.add("subjectAttribute", "").setRequired();

		// configure attributes
		ConfigSection jwtAttrValueSubschema = new ConfigSection("attributeValue");
		// Row schema for extra JWT claims, with resource keys under jwtsp.attributeValue. The
		// constant flag switches the row between an LDAP attribute source and a fixed value, and
		// only the chosen field is displayed.
		jwtAttrValueSubschema.setKeyPrefix("jwtsp.attributeValue");
		jwtAttrValueSubschema.setNestedResourceKeys(true);
		jwtAttrValueSubschema.add("name").setRequired();
		jwtAttrValueSubschema.add("constant", false).setNote("m:cfg.jwtsp.attributeValue.constant.desc");
		jwtAttrValueSubschema.add("ldapAttribute").displayIf("constant", "false").setFieldClass("required");
		jwtAttrValueSubschema.add("value").displayIf("constant", "true").setFieldClass("required");

		cs.add("attributeValues", jwtAttrValueSubschema, JwtAttributeValue.class).setMultivalue().setOptional();

		// configure JWT assertion
		cs.add("maxAssertionTime", 600).setRequired().setEditorType("TimeInterval"); // 10 minutes

		// Signing certificate, checked unconditionally at the end of the section with the SSL key
		// usage filter; upgradeFromV8 likewise always imports a jwtsp keystore.
		cs.add("jwtspCertificate").setEditorType("TreeSelect").setItemClass("certificate").setFieldClass("required");

		// authentication
		cs.add("authTarget", "").setRequired().setExample("e.g. https://connect.test.kerio.com/login/sso");
		// Token is sent to authTarget by GET unless POST_FORM is chosen, under the parameter name
		// "jwt" by default.
		cs.add("authMethod", JwtAuthMethod.GET);
		cs.add("tokenName", "jwt");
		// Required target for users who could not be authenticated, checked as a URI below.
		cs.add("unauthTarget", "").setRequired();

		// add login/logout notification
		cs.add("enableLoginNtfy", false);
		cs.add("enableLogoutNtfy", false);
		// Notification switches all default off; each one shows its own fieldset of target URL,
		// method and token name.
		cs.add("enableStartNtfy", false);

		cs.addFieldSet("m:cfg.jwtsp.loginNtfy").setDescription("m:cfg.jwtsp.loginNtfy.desc").displayIf("enableLoginNtfy", "true");
		cs.add("loginTarget", "").setExample("e.g. https://connect.test.kerio.com/login/sso/login").setFieldClass("required");
		cs.add("loginMethod", JwtRequestMethod.GET);
		cs.add("loginTokenName", "jwt");

		cs.addFieldSet("m:cfg.jwtsp.logoutNtfy").setDescription("m:cfg.jwtsp.logoutNtfy.desc").displayIf("enableLogoutNtfy", "true");
		cs.add("logoutTarget", "").setExample("e.g. https://connect.test.kerio.com/login/sso/logout").setFieldClass("required");
		cs.add("logoutMethod", JwtRequestMethod.GET);
		cs.add("logoutTokenName", "jwt");

		cs.addFieldSet("m:cfg.jwtsp.startNtfy").setDescription("m:cfg.jwtsp.startNtfy.desc").displayIf("enableStartNtfy", "true");
		cs.add("startTarget", "").setExample("e.g. https://connect.test.kerio.com/login/sso/start").setFieldClass("required");
		cs.add("startMethod", JwtRequestMethod.GET);
		cs.add("startTokenName", "jwt");

		cs.addFieldSet("m:cfg.jwtsp.ntfyParams").displayIf("enableLogoutNtfy", "true").displayIf("enableLoginNtfy", "true").displayIf(
				"enableStartNtfy", "true").displayIf("|", "");
		// Notification delivery: at most 4 requests by default (allowed 1..1000), 10 s connect and
		// connection timeouts and 15 s between retries, each allowed 1..3600 s.
		cs.add("maxRequests", 4);
		cs.add("connectTimeout", 10).setEditorType("TimeInterval");
		cs.add("connectionTimeout", 10).setEditorType("TimeInterval");
		cs.add("retryDelay", 15).setEditorType("TimeInterval");

		// Validation
		cs.addValidator(new URIValidator("authTarget", "m:cfg.err.invalidurl"));
		// Both redirect targets must parse as URIs.
		cs.addValidator(new URIValidator("unauthTarget", "m:cfg.err.invalidurl"));
		cs.addValidator(new IntValueValidator("maxRequests", 1, 1000));
		cs.addValidator(new IntervalValueValidator("connectTimeout", 1, 3600, 1, "m:cfg.httpclient.connectTimeout.outofrange"));
		cs.addValidator(new IntervalValueValidator("connectionTimeout", 1, 3600, 1, "m:cfg.httpclient.connectionTimeout.outofrange"));
		cs.addValidator(new IntervalValueValidator("retryDelay", 1, 3600, 1, "m:cfg.httpclient.retryDelay.outofrange"));
		cs.addValidator(
				new IntervalValueValidator("maxAssertionTime", 1, 24 * 3600, 1, "m:cfg.maxAssertionTime.outofrange"));
		// Login and logout targets are URI-checked only when their notification is enabled.
		cs.addValidator(new ConditionalValidator("enableLoginNtfy", new URIValidator("loginTarget", "m:cfg.err.invalidurl")));
		cs.addValidator(new ConditionalValidator("enableLogoutNtfy", new URIValidator("logoutTarget", "m:cfg.err.invalidurl")));
		cs.addValidator(new CertificateValidator("jwtspCertificate", true, KeyUsageFilter.SSL));

		// HTTP Redirect
		cs = newSectionTemplate("redirect");
		// redirect is a template for plain HTTP redirects: the user is sent to authTarget or
		// unauthTarget, both required and checked as URIs.
		cs.setNestedResourceKeys(true);
		cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this HTTP redirect.");
		addDescription(cs);
		cs.add("authTarget").setRequired();
		cs.add("unauthTarget").setRequired();
		// Validation
		cs.addValidator(new URIValidator("authTarget", "m:cfg.err.invalidurl"));
		cs.addValidator(new URIValidator("unauthTarget", "m:cfg.err.invalidurl"));

		// begin RADIUS section
		cs = newSectionTemplate(RADIUS_SECTION_KEY);
		// RADIUS accounting client template. The default shared secret is "changeit"; the host
		// carries only the "required" field class.
		cs.add("radiusAccEnabled", true);
		addDescription(cs);
		cs.add("radiusAccHost", "").setFieldClass("required");
		cs.add("radiusAccPort", DEFAULT_RADIUS_ACCOUNTING_PORT).setRequired();
		cs.add("radiusAccSharedSecret", "changeit").setSecret().setRequired();
		cs.add("radiusNameIdAttribute", "");
		// Retry count defaults to 3 and may lie in 0..100; port as any TCP/UDP port, 1..65535.
		cs.add("radiusAccRetryCount", 3).setRequired();
		cs.add("radiusAccKeepalive", true);
		// Row schema mapping a group name to an optional alias sent in its place; rows bind to
		// GroupAlias.
		ConfigSection groupAliasSubschema = new ConfigSection("radiusGroups");
		groupAliasSubschema.setNestedResourceKeys(true);
		groupAliasSubschema.add("radiusAccGroupName").setRequired();
		groupAliasSubschema.add("radiusAccGroupAlias");
		cs.add("radiusAccGroups", groupAliasSubschema, GroupAlias.class).setMultivalue();
		// Group send limit defaults to 0.
		cs.add("radiusSendGroupLimit", 0);
		cs.addValidator(new IntValueValidator("radiusAccPort", 1, 65535));
		cs.addValidator(new IntValueValidator("radiusAccRetryCount", 0, 100));

		// begin RADIUS Server section
		cs = newSectionTemplate(RADIUSSRV_SECTION_KEY);
		// RADIUS server template. It listens on radiusSrvPort, which shares the accounting default
		// port, and resolves users through a connector picked from the ldap group.
		cs.add("radiusSrvEnabled", true);
		addDescription(cs);
		cs.add("radiusSrvHost", "").setFieldClass("required");
		cs.add("radiusSrvPort", DEFAULT_RADIUS_ACCOUNTING_PORT).setRequired();
		cs.add("radiusSrvSharedSecret", "changeit").setSecret().setRequired();
		cs.add("radiusSrvConnector", new SectionGroupInstances(this, "ldap", false)).setRequired();
		cs.add("radiusSrvLookupOverride", false).setNote("m:cfg.radiusSrvLookupOverride.note");
		// Optional lookup attribute list, shown only when radiusSrvLookupOverride is true.
		cs.add("radiusSrvLookupAttributes").setOptional().setMultivalue().displayIf("radiusSrvLookupOverride", "true");
		cs.add("radiusSrvLogoutMode", RADIUS_LOGOUT_MODE.RADIUS);
		cs.addValidator(new IntValueValidator("radiusSrvPort", 1, 65535));

		cs = newSection("radiuspara");
		// radiuspara is one section; per its description, RADIUS-authenticated users are logged
		// out when no start or interim-update packet arrives within this many seconds. 180 s
		// default, allowed 1..86400.
		cs.add("radiusAuthTimeout", 180).setLabel("RADIUS Authentication Timeout")
				.setDescription("Users authenticated using RADIUS Accounting Server are logged-out if no RADIUS start/interim-update packet is received during this time period.")
				.setEditorType("TimeInterval");
		cs.addValidator(new IntervalValueValidator("radiusAuthTimeout", 1, 24 * 3600, 1, "m:cfg.radiusAuthTimeout.outofrange"));

		// httpclient is the template for outgoing HTTP notifications: a required URL, which events
		// trigger a request, how users are identified, and the same retry and timeout limits as
		// JWT notifications.
		cs = newSectionTemplate(HTTPCLIENT_SECTION_KEY);
		cs.setNestedResourceKeys(true);
		cs.add("enabled", true);
		addDescription(cs);
		cs.add("enableUriTemplate", false); // for HTTP Templates
		cs.add("url").setRequired();
		// Defaults to notifying on login and identifying users by IP.
		cs.add("notificationFilter", SSONotificationFilter.LOGIN);
		cs.add("notificationMode", SSONotificationMode.IP);
		cs.add("enableStartNtfy", true);
		cs.add("maxRequests", 4);
		cs.add("connectTimeout", 10).setEditorType("TimeInterval");
		cs.add("connectionTimeout", 10).setEditorType("TimeInterval");
		cs.add("retryDelay", 15).setEditorType("TimeInterval");
		cs.addValidator(new IntValueValidator("maxRequests", 1, 1000));
		cs.addValidator(new IntervalValueValidator("connectTimeout", 1, 3600, 1, "m:cfg.httpclient.connectTimeout.outofrange"));
		cs.addValidator(new IntervalValueValidator("connectionTimeout", 1, 3600, 1, "m:cfg.httpclient.connectionTimeout.outofrange"));
		cs.addValidator(new IntervalValueValidator("retryDelay", 1, 3600, 1, "m:cfg.httpclient.retryDelay.outofrange"));

		// client is a template of settings pushed to client software on connect; client_mapping
		// ties each instance to an interface.
		cs = newSectionTemplate("client");
		cs.setNestedResourceKeys(true);
		addDescription(cs);
		// Option string made of the letters listed in the description; the example "BHD" enables
		// UID login on browser detect and UID login history and removes the Exit menu entry.
		cs.add("clientOptions", "").setLabel("Client options").setDescription(
				" Client options are sent to " + AppInfo.getDisplayName() + " client when connection is established. "
						+ "<br/><pre>"
						+ " c ... enable LDAP login dialog on client connect" + "\n"
						+ " b ... enable LDAP login dialog on browser detect" + "\n"
						+ " C ... enable UID login dialog on client connect" + "\n"
						+ " B ... enable UID login dialog on browser detect" + "\n"
						+ " H ... enable UID login history" + "\n"
						+ " D ... disable Exit menu entry" + "\n"
						+ " I ... disable Disconnect menu entry" + "\n"
						+ " U ... disable Windows unlock on lockscreen" + "</pre>"
						+ " example: BHD");
		cs.add("broadcastPort", 9011).setLabel("Broadcast port").setDescription("Client notification broadcast UDP port number");
		// Keep-alive interval of 60 s, allowed 1..3600, keeps connections under the server's
		// connectionTimeout.
		cs.add("keepaliveInterval", 60).setLabel("Keepalive interval").setDescription(
				"Server connection validation interval.").setEditorType("TimeInterval");
		// Disclaimer text is limited to 2000 characters by the editor attributes.
		cs.add("disclaimerMessage", "").setLabel("Login disclaimer").setDescription(
				"Disclaimer message to display in client login window").setEditorType("TextArea").setEditorAttrs(
						"{ \"maxlength\": 2000, \"title\": \"Text of disclaimer message visible in client login dialog.\" }");
		// Defaults to true, so server values override the client's own file; per the description
		// they are also written into the downloadable client configuration.
		cs.add("overrideClientConfig", true).setNote("Unset to allow client configuration to override server provided configuration.").setLabel(
				"Override client config").setDescription(
						"Set to false (unchecked) to allow client configuration file to override configuration sent by server. When set to true (checked), client configuration file will not be used. When override is enabled, values configured on server are also set in the "
								+ "kshield.cfg" + " file downloaded from Downloads section. Client local configuration is then valid until connection to server is established.");

		cs.addFieldSet("m:cfg.client_hwToken.label").setDescription("m:cfg.client_hwToken.desc");
		// Hardware token reader settings, all shown only when hwTokenEnabled is true; the driver
		// library defaults to dev_pcprox with empty parameters.
		cs.add("hwTokenEnabled", false).setNote("m:cfg.client.hwTokenEnabled.desc");
		cs.add("hwTokenLibraryInfo",
				"@noescape:For list of supported HWToken driver libraries see "
						+ "<a target=\"_blank\"  href=\"kshield_hwtoken.page\">documentation</a>.").displayIf(
								"hwTokenEnabled", "true").setReadOnly().setLabel("Note:").setDescription("").setEditorType(
										"TextDisplay");
		cs.add("hwTokenLibrary", "dev_pcprox").displayIf("hwTokenEnabled", "true");
		cs.add("hwTokenLibParams", "").displayIf("hwTokenEnabled", "true");
		cs.add("basicTokenPresentHold", 0).setLabel("Basic Reader Hold Time").setDescription(
				"For basic reader (withou token removal detection) " + AppInfo.getDisplayName()
						+ " client will report token/card as present for this amount of time after the token was detected by reader.").displayIf(
								"hwTokenEnabled", "true").setEditorType("TimeInterval");
		cs.add("passwordTimeout", 60).displayIf("hwTokenEnabled", "true").setEditorType("TimeInterval");

		cs.addFieldSet("m:cfg.client_locking.label").setDescription("m:cfg.client_locking.desc");
		// Screen locking settings. Most show only with lockingEnabled, and logoutDelay also needs
		// logoutWhenLocked; inactivityTimeout is always shown and defaults to 0.
		cs.add("lockingEnabled", false).setNote("m:cfg.client.lockingEnabled.desc");
		cs.add("startLocked", false).setNote("m:cfg.client.startLocked.note").displayIf("lockingEnabled", "true");
		cs.add("inactivityTimeout", 0).setEditorType("TimeInterval");
		cs.add("lockDelay", 0).setEditorType("TimeInterval").displayIf("lockingEnabled", "true");
		cs.add("logoutWhenLocked", true).setNote("m:cfg.client.logoutWhenLocked.desc").displayIf("lockingEnabled", "true");
		cs.add("logoutDelay", 0).setEditorType("TimeInterval").displayIf("logoutWhenLocked", "true").displayIf("lockingEnabled",
				"true");
		cs.add("excludeFromLocking").displayIf("lockingEnabled", "true");
		cs.add("userSwitching", false).displayIf("hwTokenEnabled", "true").setNote("m:cfg.client.userSwitching.desc");
		cs.add("lockImage", "lock.jpg").displayIf("lockingEnabled", "true");

		cs.addFieldSet("m:cfg.client_auth.label").setDescription("m:cfg.client_auth.desc");
		// Which login methods the client offers: password, RADIUS and manual, all on by default.
		cs.add("passwdEnabled", true).setNote("m:cfg.client.passwdEnabled.desc");
		cs.add("allowRadiusAuth", true).setNote("m:cfg.client.allowRadiusAuth.note");
		cs.add("allowManualAuth", true).setNote("m:cfg.client.allowManualAuth.note");
		cs.add("advancedOptions", false);

		// Validation
		cs.addValidator(
				new IntervalValueValidator("passwordTimeout", 0, 24, 60 * 60, "m:cfg.passwordTimeout.outofrange"));
		// Token hold time and inactivity timeout use the same bounds as passwordTimeout: 0..24
		// paired with 60 * 60, whereas lockDelay below gives 0..24 * 60 * 60 paired with 1; both
		// pairs multiply out to 86400.
		cs.addValidator(
				new IntervalValueValidator("basicTokenPresentHold", 0, 24, 60 * 60, "m:cfg.basicTokenPresentHold.outofrange"));
		cs.addValidator(
				new IntervalValueValidator("inactivityTimeout", 0, 24, 60 * 60, "m:cfg.inactivityTimeout.outofrange"));
		// Lock and logout delays are allowed 0..86400 s; the default 0 passes.
		cs.addValidator(new IntervalValueValidator("lockDelay", 0, 24 * 60 * 60, 1, "m:cfg.lockDelay.outofrange"));
		cs.addValidator(new IntervalValueValidator("logoutDelay", 0, 24 * 60 * 60, 1, "m:cfg.logoutDelay.outofrange"));
		cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
		cs.addValidator(new IntervalValueValidator("keepaliveInterval", 1, 60 * 60, 1, "m:cfg.keepaliveInterval.outofrange"));

		// Advanced retry settings appear only when advancedOptions is true. Per their
		// descriptions, retries start at a base delay that grows by a percentage up to a cap: with
		// reconnectDelay 3, reconnectIncPercent 50 and maxReconnectDelay 300 the waits run 3, 4.5,
		// 6.75 s and so on until capped at 300 s.
		cs.addFieldSet("m:cfg.client_advanced.label").setDescription("m:cfg.client_advanced.desc").displayIf("advancedOptions",
				"true");
		cs.add("userIdLabel").setLabel("Custom username label").setDescription(
				"Custom label for client login dialog username field.");
		cs.add("authRetryDelay", 1).setLabel("Auth delay (s)").setDescription(
				"Initial authentication retry delay (seconds)");
		cs.add("authRetryIncPercent", 50).setLabel("Auth delay inc (%)").setDescription(
				"Percentual increment of authRetryDelay - increased up to maxAuthRetryDelay seconds.");
		cs.add("maxAuthRetryDelay", 10).setLabel("Max auth delay (s)").setDescription(
				"Maximum authentication retry delay (seconds)");
		cs.add("reconnectDelay", 3).setLabel("Reconnect delay (s)").setDescription("Initial reconnect delay (seconds)");
		cs.add("reconnectIncPercent", 50).setLabel("Reconnect delay inc (%)").setDescription(
				"Percentual increment of reconnectDelay - increased up to maxReconnectDelay  seconds");
		cs.add("maxReconnectDelay", 5 * 60).setLabel("Max reconnect delay (s)").setDescription(
				"Maximum connection retry delay (seconds)");
		// Up to randomDelay milliseconds, 1000 by default, are added to each retry delay, as its
		// description states.
		cs.add("randomDelay", 1000).setLabel("Random delay (ms)").setDescription(
				"Random daly (0 to randomDelay milliseconds) added to the delay between each reconnect or authentication attempt");
		cs.add("connectTimeout", 10).setLabel("Connect timeout (s)").setDescription("TCP connect timeout (seconds)");
		// After a UDP reconnect request the client waits a random 0..10000 ms by default before
		// connecting.
		cs.add("broadcastRandomDelay", 10000).setLabel("Broadcast random delay (ms)").setDescription(
				"Random delay (0 to broadcastRandomDelay milliseconds) - after receiving UDP reconnect request, the client waits before attempting connection to server");
		// Per the description, level 5 turns on the client's diagnostic log file; the validator
		// allows 0..10.
		cs.add("monitorLevel", 0).setLabel("Log level").setDescription(
				"Set to 5 to enable diagnostic log file (%LOCALAPPDATA%\\.kshield\\kshield*.log or ~/.kshield/kshield*.log).");

		// Hidden per-instance version, default 1.
		cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

		// Validation
		cs.addValidator(new IntValueValidator("authRetryDelay", 1, 24 * 3600));
		// Lower bounds of 1 keep every delay, increment and random spread positive; the caps are
		// 86400 s, 1000 percent, 600 s for connect timeout and 100000 ms for random delays.
		cs.addValidator(new IntValueValidator("authRetryIncPercent", 1, 1000));
		cs.addValidator(new IntValueValidator("maxAuthRetryDelay", 1, 24 * 3600));
		cs.addValidator(new IntValueValidator("reconnectDelay", 1, 24 * 3600));
		cs.addValidator(new IntValueValidator("reconnectIncPercent", 1, 1000));
		cs.addValidator(new IntValueValidator("maxReconnectDelay", 1, 24 * 3600));
		cs.addValidator(new IntValueValidator("randomDelay", 1, 100000));
		cs.addValidator(new IntValueValidator("connectTimeout", 1, 600));
		cs.addValidator(new IntValueValidator("broadcastRandomDelay", 1, 100000));
		cs.addValidator(new IntValueValidator("monitorLevel", 0, 10));

		// client mapping
		cs = newSectionTemplate("client_mapping");
		// client_mapping instances each join one interface to one client configuration; both
		// selections are required.
		cs.setNestedResourceKeys(true);
		addDescription(cs);
		cs.add("interface", new SectionInstances(this, "if", false)).setRequired();
		cs.add("config", new SectionInstances(this, "client", true)).setRequired();

		// begin dynamic groups section
		cs = newSectionTemplate("dynamicgroups");
		// Plain dynamic groups template with only the descriptive fields.
		cs.setNestedResourceKeys(true);
		addDescription(cs);

		// begin dynamic usergroups section
		cs = newSectionTemplate("dynamicgroups_ug");
		cs.setNestedResourceKeys(true);
		// LDAP-backed user groups share the IG_DYNAMICGROUPS instance group with the Azure variant
		// below.
		cs.setInstanceGroup(IG_DYNAMICGROUPS);
		addDescription(cs);
		cs.add("connector", new SectionInstances(this, "ldap", false)).setRequired();
		// Default filter selects entries whose objectClass is group or groupOfNames and that have
		// any cn value.
		cs.add("filter", "(&(|(objectClass=group)(objectClass=groupOfNames))(cn=*))");

		// begin dynamic Azure AD usergroups section
		cs = newSectionTemplate("azureAdDynamicgroups_ug");
		cs.setNestedResourceKeys(true);
		// Same instance group as dynamicgroups_ug, but the connector is chosen from azureAd
		// instances.
		cs.setInstanceGroup(IG_DYNAMICGROUPS);
		addDescription(cs);
		cs.add("connector", new SectionInstances(this, "azureAd", false)).setRequired();

		// begin dynamic stagroups section
		cs = newSectionTemplate("dynamicgroups_sg");
		// Station groups are defined by a host name pattern, which must compile as a regular
		// expression.
		cs.setNestedResourceKeys(true);
		addDescription(cs);
		cs.add("hostnameRegex");
		cs.addValidator(new RegexValidator("hostnameRegex", "m:cfg.err.regexinvalid"));

		// begin clustering section
		cs = newSection(CLUSTERING_SECTION_KEY);
		cs.add("enableClustering", false).setLabel("Enabled").setDescription(
				"Check this to enable " + AppInfo.getDisplayName() + " clustering.").setNote(
						"Note: allows you to link multiple " + AppInfo.getDisplayName() + " instances together.");
		cs.add("clusterNodeAddress", "127.0.0.1").setRequired();
		cs.add("clusterNodePort", 5900).setRequired();
		cs.add("clusterSharedSecret", "notsecret").setRequired().setSecret();
		cs.add("clusterSymmetricEncryptionAlgorithm", "PBEWithSHAAND128BITAES-CBC-BC").setRequired().setHidden().setLabel(
				"Symmetric cipher id.");
		// Peers are listed as address:port, separated by commas.
		cs.add("clusterNodes").setLabel("Cluster nodes").setOptional().setMultivalue().setSeparator(',').setValueLabel(
				"Cluster node address").setValueDescription(
						"Peer cluster node 'address:port' - e.g.  <strong>192.168.5.50:5900</strong>").setDescription(
								"List of peer " + AppInfo.getDisplayName()
										+ " cluster nodes.<br/><br/>example: <strong>clusterNodes</strong>= \"192.168.5.101:5900\",\"192.168.5.102:5900\"");
		// Validation
		cs.addValidator(new IntValueValidator("clusterNodePort", 1, 65535));
	}

	/**
	 * Adds the single samlidp section holding this server's IdP entity ID and base URL, both empty
	 * by default. Called from the constructor.
	 */
	public void addKeyShieldSAMLIDPConfiguration() {
		ConfigSection cs;
		cs = newSection("samlidp");
		cs.setNestedResourceKeys(true);
		cs.add("entityId", "");
		cs.add("baseURL", "");
	}

	/**
	 * Adds the samlsp template for external service providers: provider name, NameID source, extra
	 * attributes, assertion lifetime and signing, IdP-initiated SSO, custom templates and the
	 * login fallback. Called from the constructor.
	 */
	public void addExternalSAMLSPList() {
		ConfigSection cs;
		cs = newSectionTemplate("samlsp");
		addDescription(cs);
		cs.add("providerName", "").setRequired().setExample("e.g. google.com or https://test.my.salesforce.com").setFieldClass(
				"required");

		// NameID format defaults to UNSPECIFIED; nameIdAttribute names the attribute whose value
		// becomes the NameID and is required.
		cs.add("nameIdFormat", SAMLNameIdFormat.UNSPECIFIED);
		cs.add("nameIdAttribute", "").setRequired();

		// attributes
		ConfigSection attrValueSubschema = new ConfigSection("attributeValue");
		// Row schema for extra assertion attributes: a name, its name format, the required LDAP
		// source attribute and an XML type defaulting to xs:string; rows bind to
		// SAMLAttributeValue.
		attrValueSubschema.setNestedResourceKeys(true);
		attrValueSubschema.add("name").setRequired();
		attrValueSubschema.add("nameFormat", SAMLNameFormat.UNSPECIFIED);
		attrValueSubschema.add("ldapAttribute").setRequired();
		attrValueSubschema.add("type", "xs:string");
		cs.add("attributeValues", attrValueSubschema, SAMLAttributeValue.class).setMultivalue().setOptional();

		// assertion
		cs.add("maxAssertionTime", 600).setRequired().setEditorType("TimeInterval"); // 10 minutes
		// authn context
		cs.add("authnContext", SAMLAuthenticationContext.UNSPECIFIED);

		// signatures
		cs.add("signAssertion", true);
		// Signature algorithm defaults to SHA1, and together with the certificate is shown only
		// while signAssertion is on.
		cs.add("signatureAlgorithm", SAMLSignatureAlgorithm.SHA1).displayIf("signAssertion", "true");
		cs.add("samlspCertificate").setEditorType("TreeSelect").setItemClass("certificate").setFieldClass("required").displayIf(
				"signAssertion", "true");

		// Optional assertion consumer URL. The validator below still runs URIValidator on it, so a
		// value must parse as a URI.
		cs.add("samlspACSURL", "").setOptional().setExample("e.g. https://login.microsoftonline.com/login.srf");
		// IdP-initiated SSO defaults off; when on, the separate samlspIdPACSURL must be filled, as
		// enforced below.
		cs.add("samlspIdPInitiated", false).setNote("Allow IdP initiated SSO for this Service Provider.").setDescription(
				"When IdP initiated SSO is enabled, SAML authentication is started by accessing IdP-initiated SSO URL - see table at the bottom of SAML configuration tab. Optionally RelayState query parameter can be added to the IdP-initiated SSO URL to send RelayState to the SP with SAML authorization response.");
		cs.add("samlspIdPACSURL", "").setOptional().setExample("e.g. https://login.microsoftonline.com/login.srf").displayIf(
				"samlspIdPInitiated", "true");
		// template
		cs.add("samlspEnableCustomTemplates", true).setLabel("Custom Templates").setNote(
				"Allows loading of custom SAML templates from dynamic/saml/{SAML SP ID} subdirectory. See Help for details.").setDescription(
						"SAML templates (assertion,login,etc.) are loaded from dynamic/saml/ subdirectory of your "
								+ AppInfo.getDisplayName()
								+ " installation directory. When you need to modify the default template for example for SAML assertion, you need to create "
								+ "subdirectory matching ID of your SAML Service Provider. For example if you create SAML SP with ID 'google', you should copy template files you need to modify from dynamic/saml into dynamic/saml/google.<br/>"
								+ "<p>You need to copy only files you want to modify. Templates files that are not found in this subdirectory will be loaded from parent (dynamic/saml) directory. Template files are using FreeMarker "
								+ "template language (see <a href=\"http://freemarker.org/docs/dgui_quickstart_basics.html\">freemarker.org</a>).</p>");

		// login control flow
		cs.add("samlspEnableLogin", true).setLabel("Enable SAML Login").setDescription(
				"Check this to enable " + AppInfo.getDisplayName()
						+ " Login dialog for user authentication during SAML SSO.").setNote(
								"Note: allows SAML authentication for users not authenticated using " + AppInfo.getDisplayName() + " client software.");
		// Login dialog fields show only when samlspEnableLogin is true; otherwise users go to
		// samlspLoginRedirectURI, which defaults to saml/authfailed.
		cs.addFieldSet("m:cfg.samlspLoginParams.label").setDescription("m:cfg.samlspLoginParams.desc");
		cs.add("samlspUsernameLabel").displayIf("samlspEnableLogin", "true");
		cs.add("samlspPasswordLabel").displayIf("samlspEnableLogin", "true");
		// Disclaimer HTML and its inline CSS style are both editable text areas limited to 2000
		// characters.
		cs.add("samlspLoginDisclaimer",
				"<h3>Disclaimer</h3>You have no " + AppInfo.getDisplayName()
						+ " client or you are not authenticated to the "
						+ AppInfo.getDisplayName()
						+ " at the moment. You can authenticate manually here now, this authentication will be valid for SAML integration only. The second option is to use the "
						+ AppInfo.getDisplayName() + " client, authenticate and try to connect to the service again.")
				.setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }").displayIf(
						"samlspEnableLogin", "true");
		cs.add("samlspDisclaimerStyle",
				"border: 0px solid grey; background-color: white; box-shadow: 1px 1px 3px #BBB inset; padding: 1em;")
				.setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }").displayIf("samlspEnableLogin",
						"true");
		cs.add("samlspLoginRedirectURI", "saml/authfailed").displayIf("samlspEnableLogin", "false").setExample(
				"e.g. http://yoursite/authPage.html or authfailed").setOptional();

		// validation
		cs.addValidator(new UniqueInstanceValueValidator("providerName"));
		// Assertion lifetime allowed 1..86400 s, default 600; the signing certificate is checked
		// only while signAssertion is on.
		cs.addValidator(
				new IntervalValueValidator("maxAssertionTime", 1, 24 * 3600, 1, "m:cfg.maxAssertionTime.outofrange"));
		cs.addValidator(new URIValidator("samlspACSURL", "m:cfg.err.invalidurl"));
		cs.addValidator(new ConditionalValidator("signAssertion", new CertificateValidator("samlspCertificate", true,
				KeyUsageFilter.SSL)));
		cs.addValidator(new ConditionalValidator("samlspIdPInitiated",
				new NonEmptyStringValidator("samlspIdPACSURL",
						"For IdP-initated SSO "
								+ "ACS URL must be set. This is the Service Provider (SP) URL to which SAML authorization response will be posted.")));
	}

	/**
	 * Adds the single oidcrp section with the issuer URL, timeouts and signing certificates for
	 * the OpenID Connect provider role. Called from the constructor.
	 */
	public void addKeyShieldOIDCRPConfiguration() {
		ConfigSection cs;
		cs = newSection("oidcrp");
		cs.setNestedResourceKeys(true);
		cs.add("issuerURL", "");
		// Code timeout defaults to 5 * 60 = 300 s, allowed 10..1800; userinfo timeout defaults to
		// 30 * 60 = 1800 s, allowed 10..3600.
		cs.add("authorizationCodeTimeout", 5 * 60).setEditorType("TimeInterval");
		cs.add("userinfoTimeout", 30 * 60).setEditorType("TimeInterval");
		cs.add("signingCertificates").setEditorType("TreeSelect").setItemClass("certificate").setFieldClass("required").displayIf(
				"verifyAssertion", "true").setMultivalue();
		cs.addValidator(new IntervalValueValidator("authorizationCodeTimeout", 10, 30 * 60, 1,
				"m:cfg.authorizationCodeTimeout.outofrange"));
		cs.addValidator(new IntervalValueValidator("userinfoTimeout", 10, 60 * 60, 1, "m:cfg.userinfoTimeout.outofrange"));
	}

	/**
	 * Adds the oidcclient template for relying parties: credentials, redirect URIs, claim sources,
	 * extra claims and the login dialog.
	 */
	public void addExternalOIDCClientList() {
		ConfigSection cs;
		cs = newSectionTemplate("oidcclient");
		// Resource keys for this template use OIDCCLIENT_SECTION_KEY as prefix.
		cs.setKeyPrefix(OIDCCLIENT_SECTION_KEY);
		addDescription(cs);
		cs.add("clientId").setRequired().setExample("unique client identifier e.g. 's6BhdRkqt3'").setFieldClass("required");
		cs.add("clientSecret").setRequired().setExample("client secret e.g. 's6BhdRkqt3'").setFieldClass("required");
		// At least one redirect URI is required; the field takes several values.
		cs.add("redirectUris").setRequired().setMultivalue();
		// LoginParams
		cs.add("enableLogin", true).setLabel("Enable OIDC Login").setDescription(
				"Check this to enable " + AppInfo.getDisplayName()
						+ " Login dialog for user authentication during OIDC SSO.").setNote(
								"Note: allows OpenID Connect authentication for users not authenticated using " + AppInfo.getDisplayName() + " client software.");
		// LDAPAttributes
		cs.addFieldSet("m:cfg.oidcclient.LDAPAttributes.label").setDescription("m:cfg.oidcclient.LDAPAttributes.desc");
		// The three standard claims each name their required LDAP source attribute, empty by
		// default.
		cs.add("subjectAttribute", "").setRequired();
		cs.add("nameAttribute", "").setRequired();
		cs.add("preferredUsernameAttribute", "").setRequired();
		// custom attribute mappings
		ConfigSection attrValueSubschema = new ConfigSection("claimValue");
		// Row schema for extra claims, with a claim name and an LDAP attribute; rows bind to the
		// same SAMLAttributeValue class as SAML attribute rows.
		attrValueSubschema.setNestedResourceKeys(true);
		attrValueSubschema.add("name").setRequired(); // name
		attrValueSubschema.add("ldapAttribute").setRequired();
		cs.add("attributeValues", attrValueSubschema, SAMLAttributeValue.class).setMultivalue().setOptional();

		// validation
		cs.addValidator(new UniqueInstanceValueValidator("clientId"));

		// LoginParams
		cs.addFieldSet("m:cfg.oidcclient.LoginParams.label").setDescription("m:cfg.oidcclient.LoginParams.desc");
		// Login dialog labels, disclaimer and its style show only while enableLogin is true; the
		// disclaimer text mentions OpenID Connect instead of SAML.
		cs.add("usernameLabel").displayIf("enableLogin", "true");
		cs.add("passwordLabel").displayIf("enableLogin", "true");
		cs.add("loginDisclaimer",
				"<h3>Disclaimer</h3>You have no " + AppInfo.getDisplayName()
						+ " client or you are not authenticated to the "
						+ AppInfo.getDisplayName()
						+ " at the moment. You can authenticate manually here now, this authentication will be valid for OpenID Connect integration only. The second option is to use the "
						+ AppInfo.getDisplayName() + " client, authenticate and try to connect to the service again.")
				.setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }").displayIf(
						"enableLogin", "true");
		cs.add("disclaimerStyle",
				"border: 0px solid grey; background-color: white; box-shadow: 1px 1px 3px #BBB inset; padding: 1em;")
				.setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }").displayIf("enableLogin",
						"true");
	}

	/**
	 * Adds the single saml_sp section holding this server's entity ID as a SAML service provider.
	 * Called from the constructor.
	 */
	public void addKeyShieldSAMLSPConfiguration() {
		ConfigSection cs;
		cs = newSection("saml_sp");
		cs.setNestedResourceKeys(true);
		cs.add("entityId", "");
	}

	/**
	 * Adds the samlidps template for external identity providers, whose instances the connectors'
	 * samlAuthIdentityProvider selectors list.
	 */
	public void addExternalSAMLIDPList() {
		ConfigSection cs;
		cs = newSectionTemplate("samlidps");
		addDescription(cs);
		cs.add("providerName", "").setRequired().setExample("e.g. google.com or https://test.my.salesforce.com").setFieldClass(
				"required");
		// Required URL for the HTTP-Redirect SSO binding of the provider.
		cs.add("redirectAuthURL").setRequired().setExample(
				"e.g. https://yourserver/idp/profile/SAML2/Redirect/SSO"
						+ " - (URL for urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect SSO binding)").setFieldClass("required");

		// attributes
		cs.add("uidMapping", SAMLUidMapping.NAME_ID);
		// User ID comes from the NameID by default; with uidMapping ATTRIBUTE it comes from the
		// named assertion attribute, which is then required.
		cs.add("uidAttribute", "").setFieldClass("required").displayIf("uidMapping", "ATTRIBUTE");
		// LDAP attribute used for user lookup
		cs.add("uidLDAPAttribute", "").setFieldClass("required");

		// assertion
		cs.add("maxAssertionSkew", 10 * 60).setRequired().setEditorType("TimeInterval"); // 10 minutes

		// signature
		cs.add("verifyAssertion", true);
		// Certificate choices come from the justCertificate item class; the matching
		// CertificateValidator below passes false as its second argument, unlike the SP-side
		// checks.
		cs.add("samlidpCertificate").setEditorType("TreeSelect").setItemClass("justCertificate").setFieldClass("required").displayIf(
				"verifyAssertion", "true");

		// validation
		cs.addValidator(new UniqueInstanceValueValidator("providerName"));
		// Allowed clock skew 1..86400 s, default 10 * 60 = 600 s.
		cs.addValidator(
				new IntervalValueValidator("maxAssertionSkew", 1, 24 * 3600, 1, "m:cfg.maxAssertionSkew.outofrange"));
		cs.addValidator(new ConditionalValidator("verifyAssertion",
				new CertificateValidator("samlidpCertificate", false, KeyUsageFilter.SSL)));
		// Both uid checks apply only when uidMapping is ATTRIBUTE.
		cs.addValidator(new ConditionalValidator("uidMapping", "ATTRIBUTE",
				new NonEmptyStringValidator("uidAttribute", "You must specify SAML AttributeStatement Attribute Name to use.")));
		cs.addValidator(new ConditionalValidator("uidMapping", "ATTRIBUTE",
				new NonEmptyStringValidator("uidLDAPAttribute", "You must specify LDAP attribute name for user lookup.")));
	}

	/**
	 * Builds the single audit log section: token and certificate events default on,
	 * authentication, API, SAML and JWT events default off.
	 */
	private void createAuditLogSection() {
		ConfigSection cs;
		cs = newSection(AUDITLOG_SECTION_KEY);
		cs.add("auditTokens", true).setNote("m:cfg.auditTokens.note");
		cs.add("auditCerts", true).setNote("m:cfg.auditCerts.note");
		cs.add("auditAuth", false).setNote("m:cfg.auditAuth.note");
		cs.add("auditApi", false).setNote("m:cfg.auditApi.note");
		cs.add("auditSaml", false).setNote("m:cfg.auditSaml.note");
		cs.add("auditJwt", false).setNote("m:cfg.auditJwt.note");
	}

	/**
	 * Builds the syslog template, one instance per syslog target, with IDs under syslogInstanceID.
	 * Target defaults to localhost:514 with facility USER. syslogAuditLog, a radio choice, decides
	 * which of the two fields below is shown: the audit record format or the log level threshold.
	 */
	private void createSyslogSection() {
		ConfigSection cs;
		cs = newSectionTemplate(SYSLOG_SECTION_KEY);
		cs.setInstanceIDKey("syslogInstanceID");
		cs.add("syslogEnabled", true);
		addDescription(cs);
		cs.add("syslogHost", "localhost").setRequired();
		cs.add("syslogPort", 514).setRequired();
		cs.add("syslogFacility", SyslogFacility.USER).setRequired();
		cs.add("syslogAuditLog", false).setEditorType("Radio");
		cs.add("syslogAuditLogFormat", AuditLogFormat.CSV).displayIf("syslogAuditLog", "true");
		cs.add("syslogLevelThreshold", LogLevel.WARN).displayIf("syslogAuditLog", "false");
	}

	/**
	 * Adds the shared descriptive fields to a section: displayName limited to 30 characters and a
	 * description text area limited to 2000. Most templates call it right after their enabled
	 * flag.
	 */
	private void addDescription(ConfigSection cs) {
		cs.add("displayName", "").setLabel("m:cfg.displayName.label").setDescription("m:cfg.displayName.desc").setEditorAttrs(
				"{ \"maxlength\": 30 }");
		cs.add("description", "").setLabel("m:cfg.description.label").setDescription("m:cfg.description.desc").setEditorType(
				"TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }");
	}

	/**
	 * Versions 1 to 4 each have a direct converter to version 8 properties; the result then goes
	 * through upgradeFromV8. Failures surface as ConfigValueException.
	 */
	public static AppConfig upgradeFromV1(Properties v1props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		Properties v8props = AppConfigV8.upgradeFromV1(v1props, filePathProvider);
		return upgradeFromV8(v8props, filePathProvider);
	}

	public static AppConfig upgradeFromV2(Properties v2props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		Properties v8props = AppConfigV8.upgradeFromV2(v2props, filePathProvider);
		return upgradeFromV8(v8props, filePathProvider);
	}

	public static AppConfig upgradeFromV3(Properties v3props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		Properties v8props = AppConfigV8.upgradeFromV3(v3props, filePathProvider);
		return upgradeFromV8(v8props, filePathProvider);
	}

	public static AppConfig upgradeFromV4(Properties v4props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		Properties v8props = AppConfigV8.upgradeFromV4(v4props, filePathProvider);
		return upgradeFromV8(v8props, filePathProvider);
	}

	/**
	 * Version 5 goes through two steps, V5 to V6 in AppConfigV6 and V6 to V8 in AppConfigV8,
	 * before the common version 8 step.
	 */
	public static AppConfig upgradeFromV5(Properties v5props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		Properties v8props = AppConfigV8.upgradeFromV6(AppConfigV6.upgradeFromV5(v5props, filePathProvider), filePathProvider);
		return upgradeFromV8(v8props, filePathProvider);
	}

	public static AppConfig upgradeFromV6(Properties v6props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		Properties v8props = AppConfigV8.upgradeFromV6(v6props, filePathProvider);
		return upgradeFromV8(v8props, filePathProvider);
	}

	/**
	 * Version 7 is converted on a loaded AppConfigV8 object instead of a properties set:
	 * construct, init, load the old properties, let upgradeFromV7 change the object in place, then
	 * turn it back into properties for the version 8 step.
	 */
	public static AppConfig upgradeFromV7(Properties v7props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		// load & do the conversion
		AppConfigV8 config = new AppConfigV8(filePathProvider);
		config.init();
		config.load(v7props);
		AppConfigV8.upgradeFromV7(config);

		return upgradeFromV8(config.makeProperties(), filePathProvider);
	}

	/**
	 * Final migration step. Loads the version 8 properties into an AppConfigV8, takes its original
	 * properties as the working set, creates a new CA keystore with a random password, moves each
	 * feature's PKCS12 keystore into it through importCertificate, then loads the rewritten
	 * properties into a new AppConfig and sets configVersion to CONFIG_VERSION.
	 */
	public static AppConfig upgradeFromV8(Properties v8props, FilePathProvider filePathProvider)
			throws ConfigValueException {
		AppConfig config = new AppConfig(filePathProvider);
		// init() runs before any load, the same order every upgrade path here uses.
		config.init();

		// load old configuration
		AppConfigV8 v8cfg = new AppConfigV8(filePathProvider);
		// The old schema is loaded separately so instances and values can be read with version 8
		// semantics, while the new properties are edited independently.
		v8cfg.init();
		v8cfg.load(v8props);

		// new configuration model
		Properties v9props = v8cfg.getOriginalConfigProperties();

		// CA keystore
		String caKeystorePassword = PasswordGenerator.getRandomPassword("VVCCVVCCVVCCVVCCVVCCVVCCVVCCVVCC");
		// Keystore lives at keys/ca.store under the FilePathProvider; its password is generated
		// from the pattern passed to PasswordGenerator.
		String caKeystorePath = filePathProvider.getPath("keys/ca.store");
		KeystoreCertificateStore keystore;
		try {
			// Creating the store can fail with AppException; this is rethrown as a
			// ConfigValueException keyed httpsKeystore, with the path and cause in the message.
			// The password is put into the properties only after the store was created.
			keystore = new KeystoreCertificateStore("ca",
					"",
					caKeystorePath,
					caKeystorePassword.toCharArray());
			// set CA password in clear
			v9props.put("caKeystorePassword", caKeystorePassword);
		} catch (AppException e) {
			String msg = "Failed to create keystore '" + caKeystorePath + "'! " + e.getMessage();
			throw new ConfigValueException("httpsKeystore", msg, msg, e);
		}

		// Each web listener's certificate is imported only when that instance has ssl on. The
		// instance key prefixes the property names, e.g. instance web1 writes
		// web1_httpsCertificate.
		for (ConfigSection cs : v8cfg.getInstances("webHost")) {
			importCertificate(cs, "httpsKeystore", "httpsKeystorePassword", cs.getBoolean("ssl"), "httpsCertificate", "https",
					v9props, cs.getKey(), filePathProvider, keystore);
		}
		// LDAP
		ConfigSection ldap = v8cfg.getSection("ldapsrv");
		// Embedded LDAP SSL had no flag of its own in version 8: a non-blank keystore name counts
		// as enabled. The section is single, so the empty instance leaves property names
		// unprefixed.
		boolean ldapSslEnabled = StringUtils.isNotBlank(ldap.get("embeddedLDAPKeystore"));
		importCertificate(ldap, "embeddedLDAPKeystore", "embeddedLDAPKeystorePassword",
				ldapSslEnabled,
				"embeddedLDAPCertificate", "ldaps",
				v9props, "", filePathProvider, keystore);
		// hack for enabling SSL flag
		if (ldapSslEnabled) {
			// The version 9 schema has a separate embeddedLDAPSSLEnabled flag, so it is set here;
			// without it the imported certificate would sit behind a disabled SSL listener.
			v9props.put("embeddedLDAPSSLEnabled", "true");
		}

		// API
		ConfigSection api = v8cfg.getSection("api");
		// API certificate import happens only when an API keystore was named.
		importCertificate(api, "apiKeystore", "apiKeystorePassword",
				StringUtils.isNotBlank(api.get("apiKeystore")), "apiCertificate", "api",
				v9props, "", filePathProvider, keystore);

		// SAML SP
		for (ConfigSection cs : v8cfg.getInstances("samlsp")) {
			// SAML SP keystores are imported only for instances that sign assertions; imports use
			// the "saml" alias prefix when names collide.
			importCertificate(cs, "samlspKeystore", "samlspKeystorePassword", cs.getBoolean("signAssertion"),
					"samlspCertificate", "saml", v9props,
					cs.getKey(), filePathProvider, keystore);
		}
		// JWT SP
		for (ConfigSection cs : v8cfg.getInstances("jwtsp")) {
			// JWT SP keystores are always imported, with enabled fixed to true and prefix "jwt".
			importCertificate(cs, "jwtspKeystore", "jwtspKeystorePassword",
					true, "jwtspCertificate", "jwt", v9props,
					cs.getKey(), filePathProvider, keystore);
		}

		// Loading happens after all imports because importCertificate rewrites v9props, adding
		// certificate aliases and removing the old keystore keys.
		config.load(v9props);
		// Stamps the result with version 9 so the upgrade runs once.
		config.set("configVersion", Integer.toString(CONFIG_VERSION));

		return config;
	}

	/**
	 * Moves one PKCS12 keystore into the shared CA store and rewrites the properties. When
	 * enabled, the certificate and key are loaded, stored under an alias and the alias is written
	 * to certKey; whether or not enabled, the old keystore name and password keys are removed. Any
	 * load or store failure becomes a ConfigValueException keyed by keystoreKey.
	 */
	private static void importCertificate(ConfigSection cs,
			String keystoreKey, String keystorePasswordKey,
			boolean enabled, String certKey, String certPrefix,
			Properties v9props,
			String instance,
			FilePathProvider filePathProvider,
			KeystoreCertificateStore keystore)
					throws ConfigValueException {
		if (enabled) {
			// Keystore file name and its password are read from the version 8 section.
			String keystoreName = cs.get(keystoreKey);
			String keystorePassword = cs.get(keystorePasswordKey);

			// SAML SP keystore path is resolved with the "saml" qualifier
			String keystorePath;
			// SAML SP keystores are resolved with the extra "saml" argument to getKeystorePath;
			// every other kind uses the three-argument form.
			if ("samlspKeystore".equals(keystoreKey)) {
				keystorePath = KShieldApplicationBase.getKeystorePath(
						filePathProvider, keystoreKey, "saml", keystoreName);
			} else {
				keystorePath = KShieldApplicationBase.getKeystorePath(
						filePathProvider, keystoreKey, keystoreName);
			}
			// remove .p12 extension from certificate identifier
			String certName;
			// Strips a trailing ".p12" for the alias: "server.p12" becomes "server", while
			// "server" stays as it is.
			if (keystoreName.endsWith(".p12")) {
				certName = keystoreName.substring(0, keystoreName.length() - 4);
			} else {
				certName = keystoreName;
			}

			try {
				// Loads certificate, private key and chain with the old keystore password.
				CertificateWithPrivateKey cert = CertificateUtils.loadPKCS12(keystorePath,
						keystorePassword.toCharArray());
				// An alias already present in the CA store is either the same certificate imported
				// by an earlier feature or a different one with the same name.
				boolean exists = keystore.contains(certName);
				boolean identical = false;
				String certificateAlias;

				if (exists) {
					// check if the one with the same alias is an identical certificate - it's possible that it hasn't been imported yet
					try {
						// Identical means the same certificate and byte-equal encoded private
						// keys. If the existing key cannot be recovered or its algorithm is
						// unknown, identical stays false and the entry is treated as different.
						CertificateWithPrivateKey existing = keystore.loadWithKey(certName, keystore.getPassword().toCharArray());
						identical = existing.getCertificate().equals(cert.getCertificate()) &&
								org.bouncycastle.util.Arrays.areEqual(existing.getPrivateKey().getEncoded(),
										cert.getPrivateKey().getEncoded());
					} catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
					}
					// Same certificate: reuse the alias so two features share one entry instead of
					// storing a copy.
					if (identical) {
						// leave the same alias
						certificateAlias = certName;
					} else {
						// use prefixed alias
						if (keystoreName.endsWith(".p12")) {
							// Different certificate under a taken name: prefix with the feature
							// tag, e.g. "server.p12" imported for the https prefix becomes
							// "https_server".
							certificateAlias = certPrefix + "_" + keystoreName.substring(0, keystoreName.length() - 4);
						} else {
							certificateAlias = certPrefix + "_" + keystoreName;
						}
					}
				} else {
					certificateAlias = certName;
				}
				// set certificate
				if (!exists || !identical) {
					// Stores the entry only when new or different; an identical existing entry is
					// left untouched.
					keystore.set(certificateAlias, cert.getCertificate(), cert.getPrivateKey(), cert.getChain());
				}
				// set new alias to config entry
				v9props.put(instanceKey(instance, certKey), certificateAlias);
			} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException |
					IOException | AppException e) {
				// Failure message names the keystore path that could not be imported.
				String msg = "Failed to import keystore '" + keystorePath + "'! " + e.getMessage();
				throw new ConfigValueException(keystoreKey, msg, msg, e);
			}
		}
		// remove old fields
		v9props.remove(instanceKey(instance, keystoreKey));
		// Old keystore name and password keys are dropped in every case, including when the
		// feature was off and nothing was imported, because the version 9 schema has no such
		// fields.
		v9props.remove(instanceKey(instance, keystorePasswordKey));
	}

	/**
	 * Moves a property value from an old key name to a new one for the given instance, e.g.
	 * renameKey(p, "web1", "a", "b") moves web1_a to web1_b. With a blank instance the bare keys
	 * are used. A missing old key leaves the properties unchanged, and the value is cast to
	 * String.
	 */
	public static void renameKey(Properties v2props, String instanceID, String oldKey, String newKey) {
		String key = instanceKey(instanceID, oldKey);
		String val = (String) v2props.get(key);
		if (val != null) {
			v2props.remove(key);
			v2props.put(instanceKey(instanceID, newKey), val);
		}
	}

	/**
	 * Builds the flattened property key for an instance field by joining instance ID and key with
	 * an underscore: ("web1", "ssl") gives web1_ssl. A null, empty or whitespace-only ID returns
	 * the key unchanged, which single sections rely on.
	 */
	private static String instanceKey(String instanceID, String key) {
		if (StringUtils.isBlank(instanceID)) {
			return key;
		}
		return instanceID + "_" + key;
	}

}

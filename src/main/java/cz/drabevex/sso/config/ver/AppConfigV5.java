/*
 * Defines the version-5 configuration schema and the upgrade path into it. The constructor
 * registers fixed sections and reusable section templates, each with typed fields, defaults,
 * editor hints, display conditions and validators. Property sets from versions 1 to 3 go first
 * through AppConfigV4's matching upgrade method and then through upgradeFromV4. upgradeFromV4
 * reads the data with a V4 schema, loads it into a V5 schema and moves the radius accounting
 * settings into a radius template instance. Both schemas get init() before anything is loaded into
 * them, and renameKey and instanceKey build per-instance property keys of the form instanceID_key.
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
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.libs.config.StringRegexValidator;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.sso.config.ClientInterfacePortValidator;
import cz.drabevex.sso.config.IntervalValueValidator;
import cz.drabevex.sso.config.SAMLAttributeValue;
import cz.drabevex.sso.radius.GroupAlias;
import cz.drabevex.sso.saml.SAMLAuthenticationContext;
import cz.drabevex.sso.saml.SAMLNameFormat;
import cz.drabevex.sso.saml.SAMLNameIdFormat;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.AliasFormat;
import cz.drabevex.sso.services.AliasMapping;
import cz.drabevex.sso.services.AttributeAlias;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LogService;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Schema for configuration version 5, built entirely in the constructor on top of Config; the
 * class declares no instance fields of its own, so all schema state lives in the Config base.
 */
public class AppConfigV5 extends Config {
	public final static String ADMIN_PASSWORD_PATTERN = "cvcvsdddscvcvsddd";
	
	// sections
	public final static String LDAPSRV_SECTION_KEY		= "ldapsrv";
	public final static String CLUSTERING_SECTION_KEY	= "clustering";
	public final static String LOGGING_SECTION_KEY		= "logging";
	public final static String RADIUS_SECTION_KEY		= "radius";
	public final static String RADIUSSRV_SECTION_KEY	= "radiussrv";

	/**
	 * Standard RADIUS accounting port, used as the default for both the radius template's
	 * radiusAccPort and the radiussrv template's radiusSrvPort.
	 */
	private final static int DEFAULT_RADIUS_ACCOUNTING_PORT		= 1813;

	/**
	 * The connectionTimeout default in the ifoptions section.
	 */
	public final static int DEFAULT_CONNECTION_TIMEOUT			= 180;

	/**
	 * Schema version number this class describes; upgradeFromV4 writes the matching value 5 into
	 * the configVersion field.
	 */
	public final static int CONFIG_VERSION						= 5;
	
	/**
	 * Each newSection or newSectionTemplate call returns a section that the following cs.add calls
	 * fill, so a field belongs to whichever section cs last pointed to. Validators, callbacks and
	 * displayIf conditions name fields by key, so renaming a field means updating those references
	 * and any upgrade code that reads it. The filePathProvider supplies the keys directory used by
	 * every keystore field.
	 */
	public AppConfigV5(FilePathProvider filePathProvider) {
		ConfigSection cs = newSection("general");

		cs.addFieldSet("m:cfg.http.title").setDescription("m:cfg.http.desc");
		cs.add("webAddress", "0.0.0.0")
			.setLabel("Web address")
			.setDescription(AppInfo.getDisplayName() + " web (HTTP) interface address.")
			.setRequired();
		cs.add("webPort", 8485)
			.setLabel("Web port")
			.setDescription(AppInfo.getDisplayName() + " web interface HTTP port.")
			.setRequired();
		cs.add("webHTTPMode", WebHTTPMode.ENABLED)
			.setLabel("HTTP mode")
			.setDescription("Web interface HTTP (plaintext) mode. Possible values: "
				+ "enabled (default), disabled, API (only JSON/XML API is accessible).");
		cs.add("httpsPort", 8486)
			.setLabel("HTTPS port")
			.setDescription(AppInfo.getDisplayName() + " web interface HTTPS port.")
			.setRequired();
		// The DirFileProvider name, the field key and the keystore parameter of the download URI
		// all read httpsKeystore; the same three-way naming recurs for embeddedLDAPKeystore,
		// apiKeystore and samlspKeystore, so keep them in step when renaming one.
		cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "httpsKeystore", false))
			.setExample("provide PKCS #12 file")
			.setEditorAttrs("{"
					+ " \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\","
					+ "\"downloadTitle\": \"Download certificate.\" "
					+ "}");
		cs.add("httpsKeystorePassword", "")
			.setLabel("HTTPS keystore password")
			.setDescription("HTTPS key store password. Used to read HTTPS keys and certificates from the keys/ssl.p12 file.")
			.setSecret();
		cs.add("appPath", "/");

		cs.addFieldSet("m:cfg.authentication.title").setDescription("m:cfg.authentication.desc");
		cs.add("webUsername", "admin")
			.setLabel("Username")
			.setDescription("Web interface username. Set webPassword to enable "
				+ AppInfo.getDisplayName() + " web interface authentication.");
		// Added with no default value, unlike webUsername, and marked secret so the editor treats
		// it as a password.
		cs.add("webPassword")
			.setLabel("Password")
			.setDescription("Web interface password.")
			.setSecret();

		// Optional multivalue field: several user IDs are entered as one value split on the ','
		// separator, each described by the value label and value description rather than the
		// field's own label.
		cs.add("ssoWebAdmins").setLabel("Admins (SSO)")
			.setOptional().setMultivalue().setSeparator(',')
			.setValueLabel("User ID")
			.setValueDescription("Admin user ID - e.g.  "
				+ "<strong>cn=admin,o=org</strong> or "
				+ "<strong>cn=Administrator,cn=Users,dc=dom,dc=local</strong>");
		
		cs.add("webUsers")
			.setOptional().setMultivalue().setSeparator(',')
			.setValueLabel("User ID")
			.setValueDescription("Yellow Message User ID - e.g.  "
					+ "<strong>cn=jdoe,o=org</strong> or "
					+ "<strong>cn=JoeDoe,cn=Users,dc=dom,dc=local</strong>")
			.setDescription(	"List of user IDs allowed to access the "
					+ AppInfo.getDisplayName()
					+" Yellow Message web interface at https://<KeyShield SSO address>/user/message.page'.<br/>");
		cs.add("tokenmanUsers")
			.setOptional().setMultivalue().setSeparator(',')
			.setValueLabel("User ID")
			.setValueDescription("Token Manager User ID - e.g.  "
					+ "<strong>cn=jdoe,o=org</strong> or "
					+ "<strong>cn=JoeDoe,cn=Users,dc=dom,dc=local</strong>")
			.setDescription(	"List of user IDs allowed to access the "
					+ AppInfo.getDisplayName()
					+" Token Management web interface at https://<KeyShield SSO address>/tokenman/tokenmanagement.page'.<br/>");

		// The hidden fields from here on are kept out of the normal editor by setHidden but still
		// carry defaults; showHiddenOptions is itself hidden.
		cs.add("debugLog", false).setHidden();
		cs.add("showHiddenOptions", false).setHidden();
		cs.add("natExceptions").setHidden()
			.setMultivalue().setMultiValueSeparator(',')
			.setLabel("NAT Exceptions")
			.setDescription("Allow connection from these IP addresses even if the client is behind NAT.")
			.setValueLabel("allowed client IP address")
			.setValueDescription("IP address of client allowed to connect from behind NAT (it's the NAT interface IP, not the station IP) -  for testing only.");
		cs.add("httpMaxTotalConnections", 5000).setHidden()
			.setDescription("Maximum number of concurrent HTTP connections allowed.");
		cs.add("httpDefaultThreads", 20).setHidden()
			.setDescription("Default number of HTTP threads started.");

		// With the defaults, 48 slots of 3600 seconds each cover 172800 seconds, which is two days
		// of stats history.
		cs.add("statsStepCount", 48).setHidden()
			.setDescription("How many time slots (steps) are stored in stats database. "
				+ "If you change this, stop " + AppInfo.getDisplayName() + ", delete files in stats folder, start "
				+ AppInfo.getDisplayName() + ".");
		cs.add("statsStepSeconds", 3600).setHidden()
			.setDescription("Stats time slot size (in seconds) - default is 3600 = 1 hour.");
		cs.add("statsAutoSaveFreqSeconds", 600).setHidden()
			.setDescription("How often stats are saved to disk (in seconds).");
		// Shown with the TimeInterval editor; the stored value is the number of seconds, 300 by
		// default.
		cs.add("connectorTestIntervalSeconds", 300).setHidden()
			.setDescription("Time between offline LDAP server tests.")
			.setEditorType("TimeInterval");

		cs.add("mock", false).setHidden()
			.setDescription("Use mock implementation of SSO module - for testing only - don't enable!");
		cs.add("mockUsers", false).setHidden()
			.setDescription("Return list of users even if no user is authenticated - for testing and DEMO purpose - don't enable!");
		cs.add("mockAuth", false).setHidden()
			.setDescription("Allow special " + AppInfo.getDisplayName() + " client to fake it's IP address - "
				+ "it's for testing only - don't enable!");
		cs.add("cmd", false).setHidden();
		cs.add("unsecureConfigAccess", false).setHidden()
			.setDescription("Allow access to configuration file from web interface even if not secured by password.");
		cs.add("showClusteringConfig", false).setHidden()
			.setLabel("Show clustering config (experimental)");
		
		// A file without this key gets the default 1; upgradeFromV4 sets it to 5 after an upgrade.
		cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

		cs = newSection("logging");
		cs.add("diagnosticLogMode", LogService.DiagnosticLogMode.DEFAULT)
			.setLabel("Diagnostic log")
			.setDescription("Diagnostic log type.");
		cs.add("diagnosticLogDisplayLines", 10000)
			.setRequired();
		// Displayed only while diagnosticLogMode holds the value CLIENT.
		cs.add("diagnosticLogClientIP").setLabel("Client IP")
			.setOptional().setMultivalue().setSeparator(',')
			.setValueLabel("Client IP address")
			.setValueDescription("Enable diagnostic log for " + AppInfo.getDisplayName() + " client with this IP address.")
			.setDescription(	"Limits diagnostic log by client IP address. "
				+ "If no IP address is provided, all client communication is logged.")
			.displayIf("diagnosticLogMode", "CLIENT");
		// Keeps diagnosticLogDisplayLines between 10 and 1000000; the default 10000 lies inside
		// that range.
		cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
		
		// Template rather than a single section: each instance carries its own read-only API key,
		// whose default is "-", plus lists of permitted IP addresses and connectors.
		cs = newSectionTemplate("apiAuth");
		addDescription(cs);
		cs.add("apiKey", "-").setEditorClass("monospaced").setReadOnly();
		cs.add("sendMessageAllowed", false).setNote("m:cfg.sendMessageAllowed.note");
		cs.add("authIPAddress").setMultivalue();
		cs.add("authConnectors").setMultivalue().setItemClass("connector.instances");
			
		// Template for LDAP connectors; the if and radiussrv templates refer to its instances
		// through SectionInstances built with the key "ldap".
		cs = newSectionTemplate("ldap");
		cs.setInstanceIDKey("ldapInstanceID");
		cs.add("enabled", true)
			.setLabel("Enabled")
			.setDescription("Uncheck (false) to disable this connector.");
		addDescription(cs);
		cs.addFieldSet("m:cfg.ldapconnection.title")
			.setDescription("m:cfg.ldapconnection.desc");
		cs.add("ldapServerType", LDAPServerType.GENERIC);
		
		// Subschema for LDAP servers
		ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
		ldapServerSubschema.setNestedResourceKeys(true);
		ldapServerSubschema.add("host").setRequired();
		ldapServerSubschema.add("port", 636).setRequired();
		ldapServerSubschema.add("ssl", true);
		cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
		cs.add("loadBalancing", false);
		// Shown for the EDIR, AD and GENERIC server types only; for EMBEDDED connectors the
		// before-validate callback below supplies the value instead.
		cs.add("mgrUser")
			.setRequired()
			.setExample("e.g. cn=kshieldmgr,o=org or cn=kshieldmgr,cn=Users,dc=DOMAIN,dc=local")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(),
					LDAPServerType.GENERIC.name());
		cs.add("mgrPassword")
			.setRequired()
			.setSecret()
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(),
					LDAPServerType.GENERIC.name());
		cs.add("ldapConnectionPoolSize", 0).setLabel("ClientConnection pool size")
			.setDescription("Number of LDAP connections " + AppInfo.getDisplayName() + " will keep alive to improve performance of LDAP requests.");

		cs.addFieldSet("m:cfg.ldapauth.title")
			.setDescription("m:cfg.ldapauth.desc");
		// Default "root"; for EMBEDDED connectors the callback below replaces it with ou=users.
		cs.add("searchBase", "root")
			.setExample("m:cfg.searchBase.example")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(),
					LDAPServerType.GENERIC.name());
		cs.add("searchSubtree", true)
			.setNote("m:cfg.searchSubtree.note");
		
		cs.add("include").setLabel("Include")
			.setOptional().setMultivalue().setSeparator(',')
			.setValueLabel("included FDN")
			.setValueDescription(	"Included FDNs e.g.  "
				+ "<strong>o=org</strong> or "
				+ "<strong>cn=User1,cn=Users,dc=dom,dc=local</strong>")
			.setDescription(	"List of FDNs allowed for authentication.<br/><br/>example: <strong>include</strong>= "
				+ "\"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");

		cs.add("exclude").setLabel("Exclude")
			.setOptional().setMultivalue().setSeparator(',')
			.setValueLabel("excluded FDN")
			.setValueDescription(	"Excluded FDNs e.g.  "
				+ "<strong>o=org</strong> or "
				+ "<strong>cn=User1,cn=Users,dc=dom,dc=local</strong>")
			.setDescription(	"List of FDNs excluded from authentication.<br/><br/>example: <strong>exclude</strong>= "
				+ "\"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
		cs.add("enableManualMethod", true);
		// Shown only while enableManualMethod is true; useKerberos and the Kerberos fields below
		// depend on the same flag.
		cs.add("mmLoginAttributes").setLabel("Manual Login attributes")
			.setOptional().setMultivalue().setSeparator(',')
			.setValueLabel("Login attribute")
			.setValueDescription(	"Attribute used to search for LDAP user object during manual authentication.")
			.setDescription(	"List of attributes used to search for LDAP user object during manual authentication.<br/><br/>example: <strong>mmLoginAttributes</strong>= "
				+ "cn,uid")
			.displayIf("enableManualMethod", "true");		
		cs.add("useKerberos", false)
			.setNote("m:cfg.useKerberos.note")
			.displayIf("enableManualMethod", "true");
		// Each Kerberos field chains two displayIf calls, tying its display to both useKerberos
		// and enableManualMethod; kerberosServerPrincipal is also hidden.
		cs.add("kdcHost")
			.displayIf("useKerberos", "true")
			.displayIf("enableManualMethod", "true");
		cs.add("kdcPort", 88)
			.displayIf("useKerberos", "true")
			.displayIf("enableManualMethod", "true");
		cs.add("kerberosServerPrincipal", "krbtgt")
			.displayIf("useKerberos", "true")
			.setHidden()
			.displayIf("enableManualMethod", "true");
		cs.add("kerberosRealm")
			.displayIf("useKerberos", "true")
			.displayIf("enableManualMethod", "true");
		// Each method flag is shown only for its own server type, EDIR here and AD on the next
		// field, while the UID, HW token and RADIUS flags show for every type.
		cs.add("enableEDIRMethod", true)
			.displayIf("ldapServerType", LDAPServerType.EDIR.name());
		cs.add("enableADMethod", true)
			.displayIf("ldapServerType", LDAPServerType.AD.name());
		cs.add("enableUIDMethod", false);
		cs.add("enableHWTokenMethod", false)
			.setNote("m:cfg.enableHWTokenMethod.note");
		cs.add("enableRadiusAuth", false)
			.setNote("m:cfg.enableRadiusAuth.note");
		cs.add("mockAuth", false).setHidden();
		cs.add("samlServiceProviders").setMultivalue().setItemClass("samlsp.instances");
		
		// eDIR authentication related parameters
		cs.addFieldSet("m:cfg.edirAuthParams.label")
				.setDescription("m:cfg.edirAuthParams.desc")
				.displayIf("ldapServerType", LDAPServerType.EDIR.name());
		cs.add("enableNetworkAddressUpdate", false)
				.setLabel("Network address update")
				.setDescription(new StringBuilder()
						.append("Enables updating of networkAddress LDAP attribute for authenticated clients (when set to true).<br/><br/>")
						.append(AppInfo.getDisplayName())
						.append(" provides it's own user object attribute '")
						.append("tdpSSONetworkAddress")
						.append("' which you should map (in iManager) to LDAP attribute name 'networkAddress'. "
								+ "Don't use this option without the mapping, it will not work as intended - see documentation for more details. ")
						.toString());
		// With the defaults, a token lives 360 seconds and is reused only while more than 180
		// seconds remain, so it can be reused during roughly its first 180 seconds.
		cs.add("maxTokenAge", 360)
			.setLabel("Max token age")
			.setDescription("Maximum age in seconds for authentication token. Tokens are automatically deleted after this time.")
			.displayIf("enableEDIRMethod", "true");
		cs.add("minTokenValidity", 180)
			.setLabel("Min token validity")
			.setDescription("Token with remaining lifetime (seconds) higher than this value can be reused for client authentication.")
			.displayIf("enableEDIRMethod", "true");
		cs.add("allowedTreeName")
			.setOptional()
			.setHidden();
		cs.add("customAttributes", false)
			.displayIf("enableEDIRMethod", "true"); // checkbox for showing eDirectory custom attrs
		cs.addFieldSet("m:cfg.edirCustomAttrs.label") // eDirectory custom attrs
			.setDescription("m:cfg.edirCustomAttrs.desc")
			.displayIf("customAttributes", "true")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name());
		cs.add("auxiliaryClassName", "")
			.setExample("m:cfg.auxiliaryClassName.example");
		cs.add("tokenAttribute", "").setOptional()
			.setExample("attribute used to store authentication tokens when eDirectory method is enabled");
		cs.add("networkAddressAttribute", "")
			.setOptional();
		
		// Active Directory authentication related parameters
		cs.addFieldSet("m:cfg.adAuthParams.label")
			.setDescription("m:cfg.adAuthParams.desc")
			.displayIf("ldapServerType", LDAPServerType.AD.name());
		// Turning NTLM on shows the five ntlmAuth fields below and hides allowedDomains, which is
		// displayed only while ntlmAuthEnabled is false.
		cs.add("ntlmAuthEnabled", false);
		cs.add("allowedDomains").setLabel("Allowed Domains")
			.setOptional().setMultivalue()
			.setValueDescription("Allowed AD domain name list.")
			.setValueLabel("Domain")
			.setSeparator(',')
			.setDescription("List of full Active Directory domain names (e.g. "
					+ "yourdomain.local or yourcompany.com) that "
					+ "are allowed to authenticate. Clients authenticating from domains not listed here "
					+ "are rejected. If not set, then  authentication from all domains is allowed.")
			.displayIf("ntlmAuthEnabled", "false");
		cs.add("ntlmAuthDomain","")
			.displayIf("ntlmAuthEnabled","true")
			.setExample("e.g. yourdomain.local")
			.setFieldClass("required");
		cs.add("ntlmAuthDCHost","")
			.displayIf("ntlmAuthEnabled","true")
			.setExample("e.g. DCSERVERNAME.yourdomain.local or 192.168.0.10")
			.setFieldClass("required");
		cs.add("ntlmAuthDCName","")
			.displayIf("ntlmAuthEnabled","true")
			.setExample("e.g. DCSERVERNAME (NETBIOS or DNS name of Domain Controller server)")
			.setFieldClass("required");
		cs.add("ntlmAuthServiceAccount","")
			.displayIf("ntlmAuthEnabled","true")
			.setExample("e.g. KEYSHIELDSSO")
			.setFieldClass("required");
		cs.add("ntlmAuthServicePassword","")
			.setSecret()
			.displayIf("ntlmAuthEnabled","true")
			.setFieldClass("required");
		
		// LDAP attributes
		cs.addFieldSet("m:cfg.ldapattr.title")
			.setDescription("m:cfg.ldapattr.desc");
		// Defaults cn for the user ID and GUID for the x-GUID value; both can be set to other LDAP
		// attributes per connector.
		cs.add("userIdAttribute", "cn")
			.setLabel("User ID attribute")
			.setDescription("LDAP attribute returned as a screenName (username) attribute by "
				+ AppInfo.getDisplayName() + ".");
		cs.add("guidAttribute", "GUID")
			.setLabel("GUID attribute")
			.setDescription("LDAP attribute returned as x-GUID (globally unique id) attribute by "
				+ AppInfo.getDisplayName() + ".");
		// HW token attributes are shown only while enableHWTokenMethod is true.
		cs.add("hwTokenIDAttribute", "")
			.setFieldClass("required")
			.displayIf("enableHWTokenMethod", "true");
		cs.add("hwTokenTempIDAttribute", "")
			.displayIf("enableHWTokenMethod", "true");
		cs.add("hwTokenAuxiliaryClassName", "")
			.setExample("m:cfg.hwTokenAuxiliaryClassName.example");
		cs.add("optionalAPIAttributes").setLabel("Optional API attributes")
			.setMultivalue().setSeparator(',')
			.setValueLabel("LDAP attribute")
			.setValueDescription("Name of the LDAP attribute that can be retrieved using "
					+ AppInfo.getDisplayName() + " API. Special attribute x-memberOf is supported, "
					+ "which allows to retrieve list of LDAP groups for authenticated user.")
			.setDescription("List of LDAP attributes that can be retrieved using "
					+ "userByIP?attributes=attr1,attr2,attrN  SSO API query. Special attribute x-memberOf is supported, "
					+ "which allows to retrieve list of LDAP groups for authenticated user.<br/><br/>"
					+ "example: <strong>optionalAPIAttributes</strong>="
					+ "mail,x-memberOf,cn");		
		
		// Subschema for LDAP attribute aliases
		ConfigSection attrAliasSubschema = new ConfigSection("attributeAlias");
		attrAliasSubschema.setNestedResourceKeys(true);
		attrAliasSubschema.add("alias").setRequired();
		attrAliasSubschema.add("attribute").setRequired();
		attrAliasSubschema.add("aliasFormat", AliasFormat.DEFAULT);
		attrAliasSubschema.add("aliasMapping", AliasMapping.IDENTITY);
		attrAliasSubschema.add("mappingRegex","")
			.setFieldClass("required")
			.displayIf("aliasMapping",
					AliasMapping.MATCHED.name(), AliasMapping.MATCHED_OR_FIRST.name());
		cs.add("attributeAliases",attrAliasSubschema,AttributeAlias.class).setMultivalue().setOptional();			
		
		{ // we need final variable for accessing in inner class
			final Config config = this;		

			// Runs before the section's validators, which lets it supply mgrUser and mgrPassword
			// for EMBEDDED connectors even though those fields are not displayed for that type.
			// The values come from the ldapsrv section's embeddedLDAPManager and
			// embeddedLDAPManagerPassword through the whole-config get, so those keys must keep
			// their names.
			cs.addBeforeValidateCallback(new ConfigValuesProcessor() {

				@Override
				public void process(ConfigValues vals, Messages msg) {
					// Compares against the enum name, so a connector whose ldapServerType holds
					// any other value, or none, passes through unchanged.
					if (LDAPServerType.EMBEDDED.name().equals(vals.getValue("ldapServerType"))) {
						vals.set("mgrUser", config.get("embeddedLDAPManager"));
						vals.set("mgrPassword", config.get("embeddedLDAPManagerPassword"));
						
						// embedded LDAP connector searches only below ou=users
						vals.set("searchBase", "ou=users");
					}
				}
				
			});
		}
		
		// Checks mgrPassword for every connector type; for EMBEDDED connectors the callback above
		// has already replaced it with the embedded manager password.
		cs.addValidator(new NonEmptyStringValidator("mgrPassword", "Missing password value!"));
		
		// Template for client-facing listening interfaces. Each instance holds its own address and
		// port, optionally a different address and port to put into generated client
		// configuration, and the LDAP connector instances it uses.
		cs = newSectionTemplate("if");
		addDescription(cs);
		cs.add("serverAddress", "0.0.0.0")
			.setLabel("Interface address")
			.setDescription("IP address/hostname on which "
				+ AppInfo.getDisplayName() + " server will listen for incoming client connections.")
				.setExample("0.0.0.0");
		cs.add("serverPort", 9011)
			.setLabel("Interface port")
			.setDescription("TCP port on which "
				+ AppInfo.getDisplayName() + " server will listen for incoming client connections.")
			.setExample("default port is 9011");
		cs.add("overrideClientConfig", false)
				.setLabel("Override server address")
				.setNote("Use another hostname/address and port in generated client configuration file.");
		cs.add("clientAddress", "0.0.0.0")
			.setLabel("Server address")
			.setDescription("IP address/hostname which client uses to connect to this interface.")
			.setExample("e.g. 192.168.100.1")
			.displayIf("overrideClientConfig", "true");
		cs.add("clientPort", 9011)
			.setLabel("Server port")
			.setDescription("TCP port which client uses to connect to this interface.")
			.setExample("default port is 9011")
			.displayIf("overrideClientConfig", "true");
		// Required reference to instances of the ldap template, so an interface must be linked to
		// at least one connector.
		cs.add("ldap", new SectionInstances(this,"ldap",false))
			.setRequired();

		// This and the other port validators bound ports to 1–65535, the valid TCP and UDP port
		// range.
		cs.addValidator(new IntValueValidator("serverPort", 1, 65535));
		cs.addValidator(new ClientInterfacePortValidator("serverAddress", "serverPort"));
		cs.addValidator(new ConditionalValidator("overrideClientConfig",
				new StringRegexValidator("serverAddress", "^(0\\.0\\.0\\.0.+|(?!0\\.0\\.0\\.0).*)$",
					"Client cannot use 0.0.0.0 as server IP address. Change address to specific "
					+ "IP address or use Server address override.")).negate());
		// Uses the same pattern as the serverAddress check above, this time on clientAddress,
		// whose default is 0.0.0.0.
		cs.addValidator(new ConditionalValidator("overrideClientConfig",
				new StringRegexValidator("clientAddress", "^(0\\.0\\.0\\.0.+|(?!0\\.0\\.0\\.0).*)$",
					"Cannot use 0.0.0.0 as server IP address")));
		
		// Single section rather than a template, so one connectionTimeout value covers every
		// interface; its default comes from DEFAULT_CONNECTION_TIMEOUT.
		cs = newSection("ifoptions");
		cs.add("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT)
			.setLabel("ClientConnection timeout")
			.setDescription("Client connection timeout. Client connections with no communication for "
				+ "specified timeout are closed by " + AppInfo.getDisplayName() + " server. "
				+ "Client periodically (keepaliveInterval parameter in kshield.cfg) "
				+ "sends keep-alive commands to prevent this.")
			.setEditorType("TimeInterval");
		// By its description, with the default timeout of 180 seconds the NOOP would go out every
		// 90 seconds.
		cs.add("pingAllClients", false).setHidden()
			.setDescription("Send NOOP packet to each connection every connectionTimeout/2 seconds.");
		
		cs.addValidator(new IntervalValueValidator("connectionTimeout", 1, 3600, 1, "m:cfg.connectionTimeout.outofrange"));
		
		cs = newSection("broadcast");
		// Each entry is an address:port pair, as the example values show, separate from the
		// broadcastPort field below.
		cs.add("broadcastTargets").setLabel("Broadcast networks").setMultivalue().setSeparator(',')
			.setDescription("List of TCP broadcast addresses for sending reconnect request after the "
				+ AppInfo.getDisplayName() + " server startup.<br/><br/>example: <strong>broadcastTargets</strong>="
				+ "172.22.255.255:9011,192.168.5.255:9011,192.168.11.255:9011")
			.setValueDescription("TCP broadcast addresses for sending reconnect request after the "
				+ AppInfo.getDisplayName() + " server startup. <p>example: 172.22.255.255:9011</p>")
			.setValueLabel("Broadcast network address");
		cs.add("broadcastPort", 9011).setLabel("Broadcast port");
		cs.add("broadcastRepeatCount", 3).setLabel("Broadcast repeat");
		cs.add("broadcastRepeatDelayMS", 50).setLabel("Broadcast delay");
	
		cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
		cs.addValidator(new IntValueValidator("broadcastRepeatCount", 1, 100));
		// The delay may be 0, while the repeat count needs at least 1 so at least one broadcast is
		// sent.
		cs.addValidator(new IntValueValidator("broadcastRepeatDelayMS", 0, 120000));
		
		// Settings of the embedded LDAP server; the ldap template's callback reads
		// embeddedLDAPManager and embeddedLDAPManagerPassword from here for EMBEDDED connectors.
		cs = newSection(LDAPSRV_SECTION_KEY); // embedded LDAP server section
		
		cs.add("enableEmbeddedLDAP", false).setLabel("Enabled")
			.setDescription("Check this to enable " + AppInfo.getDisplayName() + " embedded LDAP server.")
			.setNote("Note: Disabling embedded LDAP server will <b>NOT</b> delete LDAP server database!");
		
		cs.addFieldSet("m:cfg.eldapAddr.title").setDescription("m:cfg.eldapAddr.desc");
		cs.add("embeddedLDAPHost", "127.0.0.1").setRequired();
		cs.add("embeddedLDAPPort", 389).setRequired();
		cs.add("embeddedLDAPHostSSL", "127.0.0.1").setRequired();
		cs.add("embeddedLDAPPortSSL", 636).setRequired();
		cs.add("embeddedLDAPKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "embeddedLDAPKeystore", false))
			.setExample("provide PKCS #12 file")
			.setEditorAttrs("{"
					+ " \"downloadURI\": \"../private/downloadCert?keystore=embeddedLDAPKeystore\","
					+ "\"downloadTitle\": \"Download certificate.\" "
					+ "}");
		cs.add("embeddedLDAPKeystorePassword", "").setSecret();

		cs.addFieldSet("m:cfg.eldapAuth.title").setDescription("m:cfg.eldapAuth.desc");
		
		// The admin and manager DNs are read-only in the editor; only their passwords are
		// editable, and both passwords are required and secret.
		cs.add("embeddedLDAPAdmin", "uid=admin,ou=system").setReadOnly();
		cs.add("embeddedLDAPPassword", "default").setRequired().setSecret();
		cs.add("embeddedLDAPManager", "cn=kshieldmgr,ou=users").setReadOnly();
		cs.add("embeddedLDAPManagerPassword", "default").setRequired().setSecret();
		
		
		// API defaults and parameters
		cs = newSection("api");
		cs.add("apiKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "apiKeystore", false))
				.setExample("provide PKCS #12 file")
				.setEditorAttrs("{"
						+ " \"downloadURI\": \"../private/downloadCert?keystore=apiKeystore\","
						+ "\"downloadTitle\": \"Download certificate.\" "
						+ "}");
		cs.add("apiKeystorePassword", "")
				.setDescription(AppInfo.getDisplayName() + " API keystore password."
						+ " Used to read signing and encryption keys for user info certificates.")
				.setSecret();
		// With the default 60, a user certificate issued at time T gets notAfter T+60 seconds.
		cs.add("apiCertValidity", 60).setDescription("User certificate notAfter attribute uses " +
				"the current time plus this value (seconds).");
		cs.add("apiCertNotBeforeSkew", 15);
		
		//** SAML defaults and parameters **/
		cs = newSection("samlidp");
		// The SAML identity provider's entityId defaults to the application display name, and
		// baseURL starts empty.
		cs.setNestedResourceKeys(true);
		cs.add("entityId", AppInfo.getDisplayName());
		cs.add("baseURL", "");

		// Template for SAML service providers; each instance has its own provider name, NameID
		// settings, attribute list, signing keystore and login dialog settings.
		cs = newSectionTemplate("samlsp");
		addDescription(cs);
		cs.add("providerName","").setRequired()
			.setExample("e.g. google.com or https://test.my.salesforce.com")
			.setFieldClass("required");
		cs.add("nameIdFormat", SAMLNameIdFormat.UNSPECIFIED);
		cs.add("nameIdAttribute", "").setRequired();
		
		// Subschema for SAML Attribute Values
		ConfigSection attrValueSubschema = new ConfigSection("attributeValue");
		attrValueSubschema.setNestedResourceKeys(true);
		attrValueSubschema.add("name").setRequired();
		attrValueSubschema.add("nameFormat", SAMLNameFormat.UNSPECIFIED);
		attrValueSubschema.add("ldapAttribute").setRequired();
		attrValueSubschema.add("type","xs:string");
		cs.add("attributeValues",attrValueSubschema,SAMLAttributeValue.class).setMultivalue().setOptional();
		
		cs.add("maxAssertionTime", 600).setRequired(); // in seconds
		cs.add("authnContext", SAMLAuthenticationContext.UNSPECIFIED);
		cs.add("signAssertion", true);
		// Signing keystore, shown only while signAssertion is true, like its password field below.
		cs.add("samlspKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "samlspKeystore", "saml", false))
			.setExample("provide PKCS #12 file")
			.displayIf("signAssertion", "true")
			.setEditorAttrs("{"
					+ " \"downloadURI\": \"../private/downloadCert?keystore=samlspKeystore\","
					+ "\"downloadTitle\": \"Download certificate.\" "
					+ "}")
				.setFieldClass("required");
		cs.add("samlspKeystorePassword", "")
			.setSecret()
			.displayIf("signAssertion", "true");
		cs.add("samlspACSURL", "").setOptional() // Assertion consumer service URL
			.setExample("e.g. https://login.microsoftonline.com/login.srf");
		cs.add("samlspEnableCustomTemplates", true)
			.setLabel("Custom Templates")
			.setNote("Allows loading of custom SAML templates from dynamic/saml/{SAML SP ID} "
					+ "subdirectory. See Help for details.")
			.setDescription("SAML templates (assertion,login,etc.) are loaded from dynamic/saml/ "
					+ "subdirectory of your " + AppInfo.getDisplayName() + " installation directory. "
					+ "When you need to modify the default template for example for SAML assertion, "
					+ "you need to create subdirectory matching ID of your SAML Service Provider. "
					+ "For example if you create SAML SP with ID 'google', you should copy template files "
					+ "you need to modify from dynamic/saml into dynamic/saml/google."
					+ "<br/><p>You need to copy only files you want to modify. Templates files that are "
					+ "not found in this subdirectory will be loaded from parent (dynamic/saml) directory. "
					+ "Template files are using FreeMarker template language "
					+ "(see <a href=\"http://freemarker.org/docs/dgui_quickstart_basics.html\">freemarker.org</a>).</p>");
		// The login fields below show only while this flag is true, and samlspLoginRedirectURI
		// only while it is false, so exactly one of the two groups is visible.
		cs.add("samlspEnableLogin", true)
			.setLabel("Enable SAML Login")
			.setDescription("Check this to enable " + AppInfo.getDisplayName() + " Login dialog "
					+ "for user authentication during SAML SSO.")
			.setNote("Note: allows SAML authentication for users not authenticated using "
					+ AppInfo.getDisplayName() + " client software.");
		cs.addFieldSet("m:cfg.samlspLoginParams.label")
			.setDescription("m:cfg.samlspLoginParams.desc");
		cs.add("samlspUsernameLabel").displayIf("samlspEnableLogin", "true");
		cs.add("samlspPasswordLabel").displayIf("samlspEnableLogin", "true");
		cs.add("samlspLoginDisclaimer", "<h3>Disclaimer</h3>You have no " + AppInfo.getDisplayName()
			+ " client or you are not authenticated to the KeyShield SSO at the "
			+ "moment. You can authenticate manually here now, this authentication will be valid for "
			+ "SAML integration only. The second option is to use the KeyShield SSO client, "
			+ "authenticate and try to connect to the service again.")
			.setEditorType("TextArea")
			.setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }")
			.displayIf("samlspEnableLogin", "true");
		cs.add("samlspDisclaimerStyle", "border: 0px solid grey; background-color: white; "
			+ "box-shadow: 1px 1px 3px #BBB inset; padding: 1em;")
			.setEditorType("TextArea")
			.setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }")
			.displayIf("samlspEnableLogin", "true");
		cs.add("samlspLoginRedirectURI", "saml/authfailed")
			.displayIf("samlspEnableLogin", "false")
			.setExample("e.g. http://yoursite/authPage.html or authfailed")
			.setOptional();
		
		//** RADIUS defaults and parameters **//
		cs = newSectionTemplate("radius");
		
		cs.add("radiusAccEnabled", false);
		addDescription(cs);
		cs.add("radiusAccHost", "")
			.setFieldClass("required");
		cs.add("radiusAccPort", DEFAULT_RADIUS_ACCOUNTING_PORT)
			.setRequired();
		cs.add("radiusAccSharedSecret", "changeit")
			.setSecret()
			.setRequired();
		cs.add("radiusNameIdAttribute","");
		cs.add("radiusAccRetryCount", 3)
			.setRequired();
		cs.add("radiusAccKeepalive", true);

		// subschema for group - alias mapping
		ConfigSection groupAliasSubschema = new ConfigSection("radiusGroups");
		groupAliasSubschema.setNestedResourceKeys(true);
		groupAliasSubschema.add("radiusAccGroupName").setRequired();
		groupAliasSubschema.add("radiusAccGroupAlias");
		cs.add("radiusAccGroups",groupAliasSubschema,GroupAlias.class).setMultivalue();
		
		cs.addValidator(new IntValueValidator("radiusAccPort", 1, 65535));
		// A retry count of 0 is allowed, unlike the port, which must be at least 1.
		cs.addValidator(new IntValueValidator("radiusAccRetryCount", 0, 100));		
		
		
		//** RADIUS SERVER defaults and parameters **//
		cs = newSectionTemplate("radiussrv");

		cs.add("radiusSrvEnabled", true);
		addDescription(cs);
		cs.add("radiusSrvHost", "")
			.setFieldClass("required");
		cs.add("radiusSrvPort", DEFAULT_RADIUS_ACCOUNTING_PORT)
			.setRequired();
		cs.add("radiusSrvSharedSecret", "changeit")
			.setRequired();
		cs.add("radiusSrvConnector", new SectionInstances(this,"ldap", false))
			.setRequired();
		
		cs.addValidator(new IntValueValidator("radiusSrvPort", 1, 65535));
		
		//** CLIENT CONNECTION SCENARIOS **//
		cs = newSectionTemplate("client");
		cs.setNestedResourceKeys(true);
		addDescription(cs);
		
		// Options are single letters and case matters: per the description, c and C enable
		// different login dialogs, and "BHD" combines three options.
		cs.add("clientOptions","").setLabel("Client options")
			.setDescription(" Client options are sent to " + AppInfo.getDisplayName()
				+ " client when connection is established. "
				+ "<br/><pre> c ... enable LDAP login dialog on client connect\n"
				+ " b ... enable LDAP login dialog on browser detect\n"
				+ " C ... enable UID login dialog on client connect\n"
				+ " B ... enable UID login dialog on browser detect\n"
				+ " H ... enable UID login history\n"
				+ " D ... disable Exit menu entry\n"
				+ " I ... disable Disconnect menu entry</pre> "
				+ "example: BHD");

		cs.add("broadcastPort", 9011).setLabel("Broadcast port")
			.setDescription("Client notification broadcast UDP port number");	
		cs.add("keepaliveInterval", 60)
			.setLabel("Keepalive interval")
			.setDescription("Server connection validation interval.")
			.setEditorType("TimeInterval");
		cs.add("disclaimerMessage", "")
				.setLabel("Login disclaimer")
				.setDescription("Disclaimer message to display in client login window")
				.setEditorType("TextArea")
				.setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"Text of disclaimer "
					+ "message visible in client login dialog.\" }");
		// The same key as the if template's overrideClientConfig but in a different template, so
		// the two hold separate values with different defaults.
		cs.add("overrideClientConfig", true)
				.setLabel("Override client config")
				.setDescription("Set to false (unchecked) to allow client configuration file to "
					+ "override configuration sent by server. When set to true (checked), client configuration file will not be used.");
		
		// HW Reader parameters
		cs.add("hwTokenEnabled", false);
		cs.add("hwTokenLibrary", "dev_pcprox")
			.displayIf("hwTokenEnabled", "true");
		cs.add("hwTokenLibParams", "")
			.displayIf("hwTokenEnabled", "true");
		cs.add("passwordTimeout", 60)
			.displayIf("hwTokenEnabled", "true")
			.setEditorType("TimeInterval");
		cs.add("inactivityTimeout", 0)
			.setEditorType("TimeInterval");		
		cs.add("userSwitching", false)
			.displayIf("hwTokenEnabled", "true");
		cs.add("basicTokenPresentHold", 0)
			.setLabel("Basic Reader Hold Time")
			.setDescription("For basic reader (withou token removal detection) KeyShield SSO "
				+ "client will report token/card as present for this ammount of time after the token was detected by reader.")
			.displayIf("hwTokenEnabled", "true")
			.setEditorType("TimeInterval");
		
		cs.add("lockingEnabled", false);
		cs.add("startLocked", false)
			.setNote("m:cfg.client.startLocked.note")
			.displayIf("lockingEnabled", "true");
		cs.add("lockImage", "lock.jpg")
			.displayIf("lockingEnabled", "true");
		
		cs.add("advancedOptions", false); // client config advanced options
		
		cs.addValidator(new IntervalValueValidator("basicTokenPresentHold", 0, 24, 3600, "m:cfg.basicTokenPresentHold.outofrange"));
		cs.addValidator(new IntervalValueValidator("passwordTimeout", 0, 24, 3600, "m:cfg.passwordTimeout.outofrange"));
		cs.addValidator(new IntervalValueValidator("inactivityTimeout", 0, 24, 3600, "m:cfg.inactivityTimeout.outofrange"));
		cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
		cs.addValidator(new IntervalValueValidator("keepaliveInterval", 1, 3600, 1, "m:cfg.keepaliveInterval.outofrange"));
		
		// Advanced client configuration options
		cs.addFieldSet("m:cfg.client_advanced.label").setDescription("m:cfg.client_advanced.desc")
			.displayIf("advancedOptions", "true");
		cs.add("userIdLabel").setLabel("Custom username label").setDescription("Custom label for client login dialog username field.");
		// By the descriptions, with the defaults authentication retries start at 1 s and grow by
		// 50% each time up to 10 s: 1, 1.5, 2.25, 3.375 and so on, capped at 10.
		cs.add("authRetryDelay", 1).setLabel("Auth delay (s)").setDescription("Initial authentication retry delay (seconds)");
		cs.add("authRetryIncPercent", 50).setLabel("Auth delay inc (%)").setDescription("Percentual increment of authRetryDelay - increased up to maxAuthRetryDelay seconds.");
		cs.add("maxAuthRetryDelay", 10).setLabel("Max auth delay (s)").setDescription("Maximum authentication retry delay (seconds)");
		// Reconnects follow the same scheme: 3 s, then 4.5, 6.75 and so on, capped at 300 s, each
		// plus a random 0 to 1000 ms from randomDelay.
		cs.add("reconnectDelay", 3).setLabel("Reconnect delay (s)").setDescription("Initial reconnect delay (seconds)");
		cs.add("reconnectIncPercent", 50).setLabel("Reconnect delay inc (%)").setDescription("Percentual increment of reconnectDelay - increased up to maxReconnectDelay  seconds");
		cs.add("maxReconnectDelay", 300).setLabel("Max reconnect delay (s)").setDescription("Maximum connection retry delay (seconds)");
		cs.add("randomDelay", 1000).setLabel("Random delay (ms)").setDescription("Random daly (0 to randomDelay milliseconds) added to the delay between each reconnect or authentication attempt");
		cs.add("connectTimeout", 10).setLabel("Connect timeout (s)").setDescription("TCP connect timeout (seconds)");
		cs.add("broadcastRandomDelay", 10000).setLabel("Broadcast random delay (ms)").setDescription("Random delay (0 to broadcastRandomDelay milliseconds) - after receiving UDP reconnect request, the client waits before attempting connection to server");
		cs.add("monitorLevel", 0).setLabel("Log level").setDescription("Set to 5 to enable diagnostic log file.");
		// Version of the client configuration, kept apart from the general section's
		// configVersion.
		cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");
		
		// The delay, percent and timeout validators need at least 1, so zero delays or a zero
		// growth rate are rejected; monitorLevel alone may be 0.
		cs.addValidator(new IntValueValidator("authRetryDelay", 1, 86400));
		cs.addValidator(new IntValueValidator("authRetryIncPercent", 1, 1000));
		cs.addValidator(new IntValueValidator("maxAuthRetryDelay", 1, 86400));
		cs.addValidator(new IntValueValidator("reconnectDelay", 1, 86400));
		cs.addValidator(new IntValueValidator("reconnectIncPercent", 1, 1000));
		cs.addValidator(new IntValueValidator("maxReconnectDelay", 1, 86400));
		cs.addValidator(new IntValueValidator("randomDelay", 1, 100000));
		cs.addValidator(new IntValueValidator("connectTimeout", 1, 600));
		cs.addValidator(new IntValueValidator("broadcastRandomDelay", 1, 100000));
		cs.addValidator(new IntValueValidator("monitorLevel", 0, 10));
		
		// Template that binds a required interface instance to client configuration instances.
		cs = newSectionTemplate("client_mapping");
		cs.setNestedResourceKeys(true);
		addDescription(cs);
		
		cs.add("interface", new SectionInstances(this,"if",false))
			.setRequired();
		cs.add("config", new SectionInstances(this,"client",true));
		
		//** CLUSTERING SETTINGS **/
		cs = newSection(CLUSTERING_SECTION_KEY);
		cs.add("enableClustering", false).setLabel("Enabled")
			.setDescription("Check this to enable " + AppInfo.getDisplayName() + " clustering.")
			.setNote("Note: allows you to link multiple " + AppInfo.getDisplayName() + " instances together.");
		
		cs.add("clusterNodeAddress", "127.0.0.1")
			.setRequired();
		cs.add("clusterNodePort", 5900)
			.setRequired();
		cs.add("clusterSharedSecret", "notsecret").setRequired().setSecret();
		cs.add("clusterSymmetricEncryptionAlgorithm", "PBEWithSHAAND128BITAES-CBC-BC").setRequired()
			.setHidden()
			.setLabel("Symmetric cipher id.");
		// Each peer is given as address:port, matching the clusterNodePort format of the other
		// nodes.
		cs.add("clusterNodes").setLabel("Cluster nodes").setOptional()
			.setMultivalue().setSeparator(',')
			.setValueLabel("Cluster node address")
			.setValueDescription("Peer cluster node 'address:port' - e.g.  "
				+ "<strong>192.168.5.50:5900</strong>")
			.setDescription("List of peer " + AppInfo.getDisplayName() + " cluster nodes.<br/><br/>"
				+ "example: <strong>clusterNodes</strong>="
				+ " \"192.168.5.101:5900\",\"192.168.5.102:5900\"");
		
		cs.addValidator(new IntValueValidator("clusterNodePort", 1, 65535));
	}

	/**
	 * Adds displayName (up to 30 characters in the editor) and description (a text area up to 2000
	 * characters) to a template. The constructor calls it for every template, after the enabled
	 * flag in the ldap, radius and radiussrv templates.
	 */
	private void addDescription(ConfigSection cs) {
		cs.add("displayName","").setLabel("m:cfg.displayName.label")
				.setDescription("m:cfg.displayName.desc")
				.setEditorAttrs("{ \"maxlength\": 30 }");
		cs.add("description","").setLabel("m:cfg.description.label")
				.setDescription("m:cfg.description.desc")
				.setEditorType("TextArea")
				.setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }");
	}

	/**
	 * Two-step upgrade: AppConfigV4 brings the v1 properties to version 4, then upgradeFromV4
	 * finishes. upgradeFromV2 and upgradeFromV3 follow the same route, so only upgradeFromV4
	 * handles the differences between v4 and v5.
	 */
	public static Properties upgradeFromV1(Properties v1props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v4props = AppConfigV4.upgradeFromV1(v1props, filePathProvider);
		return upgradeFromV4(v4props,filePathProvider);
	}

	/**
	 * Same two-step route as upgradeFromV1, starting from version-2 properties.
	 */
	public static Properties upgradeFromV2(Properties v2props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v4props = AppConfigV4.upgradeFromV2(v2props, filePathProvider);
		return upgradeFromV4(v4props,filePathProvider);
	}

	/**
	 * Same two-step route as upgradeFromV1, starting from version-3 properties.
	 */
	public static Properties upgradeFromV3(Properties v3props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v4props = AppConfigV4.upgradeFromV3(v3props, filePathProvider);
		return upgradeFromV4(v4props,filePathProvider);
	}

	/**
	 * Loads the v4 properties into a V4 schema so values are read with v4 fields and defaults,
	 * takes its original properties as the base, and loads them into a fresh V5 schema. It then
	 * rebuilds radius accounting as a template instance. Both schemas get init() before any load
	 * or section creation, and any ConfigValueException is left to the caller.
	 */
	public static Properties upgradeFromV4(Properties v4props, FilePathProvider filePathProvider) throws ConfigValueException {
		AppConfigV5 config = new AppConfigV5(filePathProvider);
		config.init();
		
		AppConfigV4 v4cfg = new AppConfigV4(filePathProvider);
		v4cfg.init();
		v4cfg.load(v4props);
		
		Properties v5props = v4cfg.getOriginalConfigProperties();
		
		// Radius accounting values now live in the radius section template,
		// so they are removed before loading the v4 properties
		v5props.remove("radiusAccEnabled");
		v5props.remove("radiusAccSharedSecret");
		v5props.remove("radiusAccHost");
		v5props.remove("radiusAccPort");
		v5props.remove("radiusAccRetryCount");
		v5props.remove("radiusAccKeepalive");
		v5props.remove("radiusAccGroups");
		
		// After the accounting keys are gone, the remaining v4 properties load into the V5
		// schema's fields.
		config.load(v5props);
		
		// if Radius Accounting was enabled in v4, we create a new radius section instance (radius1)
		// with the values
		
		if (v4cfg.getBoolean("radiusAccEnabled")) {
			// The instance ID radius1 is combined with the radius template; its values pass
			// through ConfigValues built over the v5 config, with a new Messages object.
			ConfigSection cs = config.newSectionFromTemplate(RADIUS_SECTION_KEY,"radius1");
			
			Map<String,Object> vals = new TreeMap<String, Object>();
			vals.put("ldapServerType",LDAPServerType.EDIR.name());
			// Forced to "true" because this branch runs only when v4 had accounting enabled; the
			// other accounting values are copied as v4 returns them.
			vals.put("radiusAccEnabled", "true");
			vals.put("radiusAccSharedSecret", v4cfg.get("radiusAccSharedSecret"));
			vals.put("radiusAccHost", v4cfg.get("radiusAccHost"));
			vals.put("radiusAccPort", v4cfg.get("radiusAccPort"));
			vals.put("radiusAccRetryCount", v4cfg.get("radiusAccRetryCount"));
			vals.put("radiusAccKeepalive", v4cfg.get("radiusAccKeepalive"));
			vals.put("radiusAccGroups", v4cfg.get("radiusAccGroups"));

			cs.set(new ConfigValues(config,vals), new Messages());
		}
		
		// Set after load, so it replaces whatever configVersion value the v4 properties carried.
		config.set("configVersion", "5");
		return config.makeProperties();
	}

	/**
	 * Rename configuration key.
	 * @param v2props properties
	 * @param instanceID instanceID value (can be null or empty for no instances)
	 * @param oldKey old config key
	 * @param newKey new config key
	 */
	public static void renameKey(Properties v2props, String instanceID, String oldKey, String newKey) {
		// Example: instanceID ldap1, oldKey host and newKey hostname move the value from
		// ldap1_host to ldap1_hostname, while a null or blank instanceID renames host to hostname.
		// If the old key is absent nothing changes; a value already under the new key is
		// overwritten by put. The cast means a non-String value under the key throws
		// ClassCastException.
		String key = instanceKey(instanceID,oldKey);
		String val = (String)v2props.get(key);
		
		if (val != null) {
			v2props.remove(key);
			v2props.put(instanceKey(instanceID, newKey), val);
		}
	}

	/**
	 * Generate instance-specific key. 
	 * @param instanceID instance ID or null/blank for no instances
	 * @param key key
	 * @return instanceID_key or key if instanceID is blank (no instances)
	 */
	private static String instanceKey(String instanceID, String key) {
		// StringUtils.isBlank treats null, "" and whitespace-only IDs alike, so all three leave
		// the key unprefixed.
		if (StringUtils.isBlank(instanceID)) {
			return key;
		}
		// Joins with an underscore, so radius1 and radiusAccPort give radius1_radiusAccPort.
		return instanceID+"_"+key; 
	}

	/**
	 * Values of the general section's webHTTPMode field, whose default is ENABLED; per the field
	 * description, API leaves only the JSON/XML API reachable over plain HTTP.
	 */
	public enum WebHTTPMode {
		ENABLED, DISABLED, API
	}
	
}

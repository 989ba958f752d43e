/*
 * Defines version 4 of the server configuration schema and the steps that upgrade older property
 * sets to it. The constructor builds each configuration section in turn, reusing one ConfigSection
 * variable: fields with defaults, labels and display conditions, then the validators for that
 * section. Template sections such as "ldap", "if", "apiAuth" and "samlsp" are linked to one
 * another through SectionInstances and setItemClass references. The static upgrade methods pass v1
 * and v2 properties through AppConfigV3 first and then through upgradeFromV3. That last step
 * rewrites every LDAP instance's separate host, port and SSL keys into the ldapServers multivalue
 * format declared in the constructor, then stamps configVersion with CONFIG_VERSION.
 */
package cz.drabevex.sso.config.ver;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.ConfigValuesProcessor;
import cz.drabevex.libs.config.DirFileProvider;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.sso.config.KeyStoreValidator;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.sso.config.ClientInterfacePortValidator;
import cz.drabevex.sso.config.UniqueInstanceValueValidator;
import cz.drabevex.sso.radius.GroupAlias;
import cz.drabevex.sso.saml.SAMLAuthenticationContext;
import cz.drabevex.sso.saml.SAMLNameIdFormat;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LogService;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The schema is populated entirely in the constructor, so a new instance is ready for init() as
 * soon as it is built; upgradeFromV3 relies on this.
 */
public class AppConfigV4 extends Config
{
    /**
     * Wildcard bind address, used as the default for webAddress, serverAddress and clientAddress
     * so that those listeners accept connections on every local interface.
     */
    private static final String ANY_IP = "0.0.0.0";
    
    public final static String ADMIN_PASSWORD_PATTERN = "cvcvsdddscvcvsddd"; 
    /**
     * Section keys kept as constants so the same strings serve both as section names in the
     * constructor and as references from other code; the RADIUS key below is private.
     */
    public final static String LDAPSRV_SECTION_KEY = "ldapsrv";
    public final static String CLUSTERING_SECTION_KEY = "clustering";
    public final static String LOGGING_SECTION_KEY = "logging";
    private final static String RADIUS_SECTION_KEY = "radius";
    
    /**
     * 1813 is the standard RADIUS accounting port; it is the default for radiusAccPort, which is
     * validated to the range 1..65535.
     */
    private final static int DEFAULT_RADIUS_ACCOUNTING_PORT = 1813;
    
    /**
     * Default for connectionTimeout in the ifoptions section; its validator allows 1..3600
     * seconds, so 180 sits well inside that range.
     */
    public final static int DEFAULT_CONNECTION_TIMEOUT = 180;
    
    /**
     * Values for the webHTTPMode field; the default is ENABLED.
     */
    public static enum WebHTTPMode
    {
        ENABLED, DISABLED, API;
    }
    
    /**
     * Written as the string "4" into configVersion at the end of upgradeFromV3. The schema field
     * itself defaults to 1, so only upgraded property sets carry this number.
     */
    public static final int CONFIG_VERSION = 4;
    
    /**
     * Declares every section and template in a fixed order, with fields first and then validators.
     * Key store paths are resolved from filePathProvider: "keys" for HTTPS, API and embedded LDAP,
     * and "keys/saml" for SAML.
     */
    public AppConfigV4(FilePathProvider filePathProvider)
    {
        // newSection returns the section it creates, and cs is reassigned for each later section,
        // so any field added after a reassignment belongs to the newest section.
        ConfigSection cs = newSection("general", "General/Web interface", "General " + AppInfo.getDisplayName() + " server configuration and Web interface/API configuration");

        // Web
        cs.add("webAddress", ANY_IP).setLabel("Web address").setDescription(AppInfo.getDisplayName() + " web (HTTP) interface address.").setRequired(); 
        // Plain HTTP and HTTPS ports are separate fields, each checked to 1..65535 by the
        // IntValueValidators below.
        cs.add("webPort", 8485).setLabel("Web port").setDescription(AppInfo.getDisplayName() + " web interface HTTP port.").setRequired();
        cs.add("webHTTPMode", WebHTTPMode.ENABLED).setLabel("HTTP mode").setDescription("Web interface HTTP (plaintext) mode. Possible values: enabled (default), disabled, API (only JSON/XML API is accessible).");
        cs.add("httpsPort", 8486).setLabel("HTTPS port").setDescription(AppInfo.getDisplayName() + " web interface HTTPS port.").setRequired();
        // The key store is picked from files in the keys directory through DirFileProvider. The
        // editor attributes are a JSON string that gives the web editor a download link for this
        // key store's certificate.
        cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"))).setExample("provide PKCS #12 file").setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\",\"downloadTitle\": \"Download certificate.\" }");
        // Pairs with httpsKeystore; the KeyStoreValidator below receives both field names, so the
        // password is checked against the chosen PKCS12 file.
        cs.add("httpsKeystorePassword", "").setLabel("HTTPS keystore password").setDescription("HTTPS key store password. Used to read HTTPS keys and certificates from the keys/ssl.p12 file.").setSecret();
        cs.add("webUsername", "admin").setLabel("Username").setDescription("Web interface username. Set webPassword to enable " + AppInfo.getDisplayName() + " web interface authentication.");
        // Has no default value; the description says authentication is enabled only once this is
        // set.
        cs.add("webPassword").setLabel("Password").setDescription("Web interface password.").setSecret();
        // Multivalue split on ','. Each item is a full distinguished name, as the examples in the
        // value description show.
        cs.add("ssoWebAdmins").setLabel("Admins (SSO)").setOptional().setMultivalue().setSeparator(',').setValueLabel("User ID").setValueDescription("Admin user ID - e.g.  <strong>cn=admin,o=org</strong> or <strong>cn=Administrator,cn=Users,dc=dom,dc=local</strong>").setDescription("List of user IDs allowed to access the " + AppInfo.getDisplayName() + " web interface.</br><br/>example: <strong>ssoWebAdmins</strong>= \"cn=admin,o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
        cs.add("appPath", "/");
        
        // API SSL
        cs.add("apiKeystore", new DirFileProvider(filePathProvider.getPath("keys"))).setExample("provide PKCS #12 file").setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=apiKeystore\",\"downloadTitle\": \"Download certificate.\" }");
        // Paired with apiKeystore in the second ConditionalValidator below, in the same way as the
        // HTTPS pair.
        cs.add("apiKeystorePassword", "").setDescription(AppInfo.getDisplayName() + " API keystore password. Used to read signing and encryption keys for user info certificates.").setSecret();

        // Each KeyStoreValidator is wrapped in a ConditionalValidator keyed on its key store
        // field, which ties the check to that field. The store type is PKCS12, matching the
        // "provide PKCS #12 file" example text.
        cs.addValidator(new ConditionalValidator("httpsKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "httpsKeystore", "httpsKeystorePassword")));
        cs.addValidator(new ConditionalValidator("apiKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "apiKeystore", "apiKeystorePassword")));

        // Port fields accept 1..65535; 0 is rejected.
        cs.addValidator(new IntValueValidator("webPort", 1, 65535));
        cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));
        
        // Hidden flags from here on are not shown in the normal editor; showHiddenOptions is
        // itself one of them.
        cs.add("debugLog", false).setHidden();
        cs.add("showHiddenOptions", false).setHidden();
        cs.add("natExceptions").setHidden().setMultivalue().setMultiValueSeparator(',').setLabel("NAT Exceptions").setDescription("Allow connection from these IP addresses even if the client is behind NAT.").setValueLabel("allowed client IP address").setValueDescription("IP address of client allowed to connect from behind NAT (it's the NAT interface IP, not the station IP) -  for testing only."); 

        cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
        cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
        
        // Stats keep statsStepCount slots of statsStepSeconds each. With the defaults, 48 × 3600 s
        // = 172800 s, which is 48 hours of history, and the data is saved every 600 s.
        cs.add("statsStepCount", 48).setHidden().setDescription("How many time slots (steps) are stored in stats database. If you change this, stop " + AppInfo.getDisplayName() + ", delete files in stats folder, start " + AppInfo.getDisplayName() + ".");
        cs.add("statsStepSeconds", 3600).setHidden().setDescription("Stats time slot size (in seconds) - default is 3600 = 1 hour.");
        cs.add("statsAutoSaveFreqSeconds", 600).setHidden().setDescription("How often stats are saved to disk (in seconds).");
        
        // 5 * 60 = 300 seconds between tests of offline LDAP servers.
        cs.add("connectorTestIntervalSeconds", 5 * 60).setHidden().setDescription("Time between offline LDAP server tests.");
        
        // Mock switches default to false, and each one carries a testing-only warning in its
        // description.
        cs.add("mock", false).setHidden().setDescription("Use mock implementation of SSO module - for testing only - don't enable!");
        cs.add("mockUsers", false).setHidden().setDescription("Return list of users even if no user is authenticated - for testing and DEMO purpose - don't enable!");
        cs.add("mockAuth", false).setHidden().setDescription("Allow special " + AppInfo.getDisplayName() + " client to fake it's IP address - it's for testing only - don't enable!");
        
        cs.add("cmd", false).setHidden();
        cs.add("unsecureConfigAccess", false).setHidden().setDescription("Allow access to configuration file from web interface even if not secured by password.");
        cs.add("showClusteringConfig", false).setHidden().setLabel("Show clustering config (experimental)");
        
        // version used for upgrades
        cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

        // The logging section holds the diagnostic log mode and related limits.
        // diagnosticLogClientIP is displayed only when diagnosticLogMode is CLIENT.
        cs = newSection("logging", "Logging", "Diagnostic log configuration");
        cs.add("diagnosticLogMode", LogService.DiagnosticLogMode.DEFAULT).setLabel("Diagnostic log").setDescription("Diagnostic log type.");
        // 10 * 1000 = 10000 lines by default; the validator below restricts this to 10..1000000.
        cs.add("diagnosticLogDisplayLines", 10 * 1000).setRequired();
        cs.add("diagnosticLogClientIP").setLabel("Client IP").setOptional().setMultivalue().setSeparator(',').setValueLabel("Client IP address").setValueDescription("Enable diagnostic log for " + AppInfo.getDisplayName() + " client with this IP address.").setDescription("Limits diagnostic log by client IP address. If no IP address is provided, all client communication is logged.").displayIf("diagnosticLogMode", new String[] { "CLIENT" });
        cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
        
        // API auth template
        cs = newSectionTemplate("apiAuth");
        // Read-only placeholder "-" for each apiAuth instance's key.
        cs.add("apiKey", "-").setReadOnly();
        cs.add("authIPAddress").setMultivalue();
        // Each item refers to an instance of connector.instances, so one API key can be limited to
        // particular connectors.
        cs.add("authConnectors").setMultivalue().setItemClass("connector.instances");

        // client interface template
        cs = newSectionTemplate("if");
        
        // Defines one client interface instance, which listens on serverAddress:serverPort.
        cs.add("serverAddress", ANY_IP).setLabel("Interface address").setDescription("IP address/hostname on which " + AppInfo.getDisplayName() + " server will listen for incoming client connections.").setExample(ANY_IP);
        cs.add("serverPort", 9011).setLabel("Interface port").setDescription("TCP port on which " + AppInfo.getDisplayName() + " server will listen for incoming client connections.").setExample("default port is 9011");
        
        // When true, the generated client configuration uses clientAddress and clientPort instead
        // of the listening values. Those two fields are displayed only while this flag is "true".
        cs.add("overrideClientConfig", false).setLabel("Override client configuration").setNote("Use another hostname/address and port in generated client configuration file.");
        cs.add("clientAddress", ANY_IP).setLabel("Client address").setDescription("IP address/hostname which client uses to connect to this interface.").setExample("e.g. 192.168.100.1").displayIf("overrideClientConfig", new String[] { "true" });
        cs.add("clientPort", 9011).setLabel("Client port").setDescription("TCP port which client uses to connect to this interface.").setExample("default port is 9011").displayIf("overrideClientConfig", new String[] { "true" });
        
        // Required list of ldap template instances; SectionInstances is bound to this config, so
        // the interface refers to connectors declared elsewhere in the same configuration.
        cs.add("ldap", new SectionInstances(this, "ldap", false)).setRequired();
        
        // validation
        cs.addValidator(new IntValueValidator("serverPort", 1, 65535));
        // Checked after the plain 1..65535 range check on serverPort, and is given both the
        // address and the port field names.
        cs.addValidator(new ClientInterfacePortValidator("serverAddress", "serverPort"));
        
        // client interface options
        cs = newSection("ifoptions", "Client interface options", "Client interface options");
        
        // The timeout is in seconds; pingAllClients, described further down, works from half of
        // this value, which is 90 s with the default of 180.
        cs.add("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT).setLabel("ClientConnection timeout").setDescription("Client connection timeout in seconds. Client connections with no communication for specified timeout are closed by " + AppInfo.getDisplayName() + " server. Client periodically (keepaliveInterval parameter in kshield.cfg) sends keep-alive commands to prevent this.");
        
        cs.add("pingAllClients", false).setHidden().setDescription("Send NOOP packet to each connection every connectionTimeout/2 seconds.");
        cs.addValidator(new IntValueValidator("connectionTimeout", 1, 3600));
        
        // broadcast configuration
        cs = newSection("broadcast", "Broadcast configuration", "Broadcast configuration");
        // Multivalue of host:port items split on ','; broadcastPort, count and delay below apply
        // to the whole broadcast.
        cs.add("broadcastTargets").setLabel("Broadcast networks").setMultivalue().setSeparator(',').setDescription("List of TCP broadcast addresses for sending reconnect request after the " + AppInfo.getDisplayName() + " server startup.<br/><br/>example: <strong>broadcastTargets</strong>=172.22.255.255:9011,192.168.5.255:9011,192.168.11.255:9011").setValueDescription("TCP broadcast addresses for sending reconnect request after the " + AppInfo.getDisplayName() + " server startup. <p>example: 172.22.255.255:9011</p>").setValueLabel("Broadcast network address");
        cs.add("broadcastPort", 9011).setLabel("Broadcast port");
        cs.add("broadcastRepeatCount", 3).setLabel("Broadcast repeat");
        cs.add("broadcastRepeatDelayMS", 50).setLabel("Broadcast delay");
        
        // validation
        cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
        // The repeat count must be 1..100 and the delay 0..120000 ms, so a zero delay is allowed
        // but a zero count is not.
        cs.addValidator(new IntValueValidator("broadcastRepeatCount", 1, 100));
        cs.addValidator(new IntValueValidator("broadcastRepeatDelayMS", 0, 120000));
        
        // LDAP connector template
        cs = newSectionTemplate("ldap");
        // Instances of the ldap template are identified by the ldapInstanceID key. upgradeFromV3
        // walks these instances through parseInstancesList(..., "ldap").
        cs.setInstanceIDKey("ldapInstanceID");
        
        // common
        cs.add("enabled", true).setLabel("Enabled").setDescription("Uncheck (false) to disable this connector.");
        // Server type drives displayIf on many fields below. EMBEDDED is also handled by the
        // before-validate callback, which fills in the manager credentials.
        cs.add("ldapServerType", LDAPServerType.GENERIC);
        
        // Subschema for each ldapServers item: host is required, port defaults to 636 and ssl
        // defaults to true. These are the same three keys that upgradeFromV3 writes into its JSON
        // items.
        ConfigSection ldapServerSubschema = new ConfigSection("hostSubschema");
        ldapServerSubschema.add("host").setRequired();
        ldapServerSubschema.add("port", 636).setRequired();
        ldapServerSubschema.add("ssl", true);
        // Each item maps to ServerAddress, and at least one server is required.
        cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
        
        cs.add("loadBalancing", false);
        
        // Shown only for EDIR, AD and GENERIC. For EMBEDDED these required fields are hidden and
        // are filled by the callback below, so validation still finds a value.
        cs.add("mgrUser").setRequired().setExample("e.g. cn=kshieldmgr,o=org or cn=kshieldmgr,cn=Users,dc=DOMAIN,dc=local").displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
        cs.add("mgrPassword").setRequired().setSecret().displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
        cs.add("searchBase", "root").setExample("m:cfg.searchBase.example").displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
        cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
        
        // Include and exclude are optional FDN lists split on ','; both accept whole-tree or
        // single-user DNs, as the examples show.
        cs.add("include").setLabel("Include").setOptional().setMultivalue().setSeparator(',').setValueLabel("included FDN").setValueDescription("Included FDNs e.g.  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>").setDescription("List of FDNs allowed for authentication.</br><br/>example: <strong>include</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
        cs.add("exclude").setLabel("Exclude").setOptional().setMultivalue().setSeparator(',').setValueLabel("excluded FDN").setValueDescription("Excluded FDNs e.g.  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>").setDescription("List of FDNs excluded from authentication.</br><br/>example: <strong>exclude</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");

        cs.add("optionalAPIAttributes").setLabel("Optional API attributes").setMultivalue().setSeparator(',').setValueLabel("LDAP attribute").setValueDescription("Name of the LDAP attribute that can be retrieved using " + AppInfo.getDisplayName() + " API. Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.").setDescription("List of LDAP attributes that can be retrieved using userByIP?attributes=attr1,attr2,attrN  SSO API query. Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.<br/><br/>example: <strong>optionalAPIAttributes</strong>=mail,x-memberOf,cn");

        // Defaults to "cn". upgradeFromV3 also seeds mmLoginAttributes from this attribute.
        cs.add("userIdAttribute", "cn").setLabel("User ID attribute").setDescription("LDAP attribute returned as a screenName (username) attribute by " + AppInfo.getDisplayName() + ".");

        // Links this connector to instances of the samlsp template defined further down.
        cs.add("samlServiceProviders").setMultivalue().setItemClass("samlsp.instances");
        
        // manual method
        cs.add("enableManualMethod", true);
        // Displayed only when enableManualMethod is "true". Upgraded configs always receive a
        // value here from upgradeFromV3.
        cs.add("mmLoginAttributes").setLabel("Manual Login attributes").setOptional().setMultivalue().setSeparator(',').setValueLabel("Login attribute").setValueDescription("Attribute used to search for LDAP user object during manual authentication.").setDescription("List of attributes used to search for LDAP user object during manual authentication.</br><br/>example: <strong>mmAuthAttribute</strong>= cn,uid").displayIf("enableManualMethod", new String[] { "true" });

        // eDirectory auth method
        cs.add("enableEDIRMethod", true).displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name() });
        
        // Active Directory auth method
        cs.add("enableADMethod", true).displayIf("ldapServerType", new String[] { LDAPServerType.AD.name() });
        
        // UID auth method
        cs.add("enableUIDMethod", false);
        
        // compatibility
        cs.add("mockAuth", false).setHidden();
        
        // Default 0 connections kept alive.
        cs.add("ldapConnectionPoolSize", 0).setLabel("ClientConnection pool size").setDescription("Number of LDAP connections " + AppInfo.getDisplayName() + " will keep alive to improve performance of LDAP requests.");

        
        // edir params
        cs.addFieldSet("m:cfg.edirAuthParams.label").setDescription("m:cfg.edirAuthParams.desc").displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name() });
        // Going by the descriptions, a token lives 360 s and is reused only while more than 180 s
        // remain, that is during roughly its first 180 s.
        cs.add("maxTokenAge", 360).setLabel("Max token age").setDescription("Maximum age in seconds for authentication token. Tokens are automatically deleted after this time.");
        cs.add("minTokenValidity", 180).setLabel("Min token validity").setDescription("Token with remaining lifetime (seconds) higher than this value can be reused for client authentication.");
        cs.add("allowedTreeName").setOptional().setHidden();
        // Defaults to false; the description requires an attribute mapping on the directory side
        // before enabling it.
        cs.add("enableNetworkAddressUpdate", false).setLabel("Network address update").setDescription("Enables updating of networkAddress LDAP attribute for authenticated clients (when set to true).<br/><br/>" + AppInfo.getDisplayName() + " provides it's own user object attribute '" + "tdpSSONetworkAddress" + "' which you should map (in iManager) to LDAP attribute name 'networkAddress'. Don't use this option without the mapping, it will not work as intended - see documentation for more details. "); 
        cs.add("customAttributes", false);
        // This field set has two displayIf conditions, on customAttributes being "true" and on
        // ldapServerType being EDIR.
        cs.addFieldSet("m:cfg.edirCustomAttrs.label").setDescription("m:cfg.edirCustomAttrs.desc").displayIf("customAttributes", new String[] { "true" }).displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name() });
        // The three custom attribute names default to empty strings, and tokenAttribute and
        // networkAddressAttribute are marked optional.
        cs.add("auxiliaryClassName", "").setExample("optional - LDAP schema auxiliary class name to be added to user object");
        cs.add("tokenAttribute", "").setOptional().setExample("attribute used to store authentication tokens when eDirectory method is enabled");
        cs.add("networkAddressAttribute", "").setOptional();
        
        // active directory params
        cs.addFieldSet("m:cfg.adAuthParams.label").setDescription("m:cfg.adAuthParams.desc").displayIf("ldapServerType", new String[] { LDAPServerType.AD.name() });
        // Toggles between two display sets: allowedDomains is shown only when this is "false", and
        // the NTLM domain, DC and service account fields only when it is "true".
        cs.add("ntlmAuthEnabled", false);
        cs.add("allowedDomains").setLabel("Allowed Domains").setOptional().setMultivalue().setValueDescription("Allowed AD domain name list.").setValueLabel("Domain").setSeparator(',').setDescription("List of full Active Directory domain names (e.g. yourdomain.local or yourcompany.com) that are allowed to authenticate. Clients authenticating from domains not listed here are rejected. If not set, then  authentication from all domains is allowed.").displayIf("ntlmAuthEnabled", new String[] { "false" });
        // NTLM fields use setFieldClass("required") rather than setRequired, and are shown only
        // while NTLM is enabled.
        cs.add("ntlmAuthDomain", "").displayIf("ntlmAuthEnabled", new String[] { "true" }).setExample("e.g. yourdomain.local").setFieldClass("required");
        cs.add("ntlmAuthDCHost", "").displayIf("ntlmAuthEnabled", new String[] { "true" }).setExample("e.g. DCSERVERNAME.yourdomain.local or 192.168.0.10").setFieldClass("required");
        cs.add("ntlmAuthDCName", "").displayIf("ntlmAuthEnabled", new String[] { "true" }).setExample("e.g. DCSERVERNAME (NETBIOS or DNS name of Domain Controller server)").setFieldClass("required");
        cs.add("ntlmAuthServiceAccount", "").displayIf("ntlmAuthEnabled", new String[] { "true" }).setExample("e.g. KEYSHIELDSSO").setFieldClass("required");
        cs.add("ntlmAuthServicePassword", "").setSecret().displayIf("ntlmAuthEnabled", new String[] { "true" }).setFieldClass("required");
        
        // Captured as final so the anonymous callback can read values from other sections of this
        // same config.
        final Config config = this;
        // Runs before this template's validators. For an EMBEDDED connector it overwrites mgrUser
        // and mgrPassword with the embedded LDAP manager values from the ldapsrv section and sets
        // searchBase to "ou=users". That base matches the default manager DN
        // "cn=kshieldmgr,ou=users".
        cs.addBeforeValidateCallback(new ConfigValuesProcessor() {
            @Override
            public void process(ConfigValues vals, Messages msg)
            {
                // Comparison uses the enum name, since the stored value is read back as a string.
                if (LDAPServerType.EMBEDDED.name().equals(vals.getValue("ldapServerType")))
                {
                    vals.set("mgrUser", config.get("embeddedLDAPManager"));
                    vals.set("mgrPassword", config.get("embeddedLDAPManagerPassword"));
                    vals.set("searchBase", "ou=users");
                }
            }
        });
        
        // Because the callback runs first, this check also passes for EMBEDDED connectors whose
        // password field was hidden in the editor.
        cs.addValidator(new NonEmptyStringValidator("mgrPassword", "Missing password value!"));

        // embedded LDAP server config
        cs = newSection(LDAPSRV_SECTION_KEY, "Embedded LDAP server", "Embedded LDAP server configuration");
        // The description notes that disabling keeps the LDAP database; other fields stay editable
        // either way.
        cs.add("enableEmbeddedLDAP", false).setLabel("Enabled").setDescription("Check this to enable " + AppInfo.getDisplayName() + " embedded LDAP server.").setNote("Note: Disabling embedded LDAP server will <b>NOT</b> delete LDAP server database!");
        // Plain and SSL listeners have separate host and port fields, defaulting to loopback on
        // 389 and 636.
        cs.add("embeddedLDAPHost", "127.0.0.1").setRequired();
        cs.add("embeddedLDAPPort", 389).setRequired();
        cs.add("embeddedLDAPHostSSL", "127.0.0.1").setRequired();
        cs.add("embeddedLDAPPortSSL", 636).setRequired();

        cs.add("embeddedLDAPKeystore", new DirFileProvider(filePathProvider.getPath("keys"))).setExample("provide PKCS #12 file").setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=embeddedLDAPKeystore\",\"downloadTitle\": \"Download certificate.\" }");
        cs.add("embeddedLDAPKeystorePassword", "").setSecret();
        
        // Admin and manager DNs are read-only, while their passwords are required secrets. The
        // manager pair is what the ldap callback copies into EMBEDDED connectors.
        cs.add("embeddedLDAPAdmin", "uid=admin,ou=system").setReadOnly();
        cs.add("embeddedLDAPPassword", "default").setRequired().setSecret();
        cs.add("embeddedLDAPManager", "cn=kshieldmgr,ou=users").setReadOnly();
        cs.add("embeddedLDAPManagerPassword", "default").setRequired().setSecret();
        
        // Same conditional key store check as for HTTPS, using the embedded LDAP key store and
        // password fields.
        cs.addValidator(new ConditionalValidator("embeddedLDAPKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "embeddedLDAPKeystore", "embeddedLDAPKeystorePassword")));
        cs.addValidator(new IntValueValidator("embeddedLDAPPort", 1, 65535));
        cs.addValidator(new IntValueValidator("embeddedLDAPPortSSL", 1, 65535));

        // SAML template
        cs = newSectionTemplate("samlsp");
        // Provider name is required, and a UniqueInstanceValueValidator added below rejects a
        // value repeated across samlsp instances.
        cs.add("providerName", "").setRequired().setExample("e.g. google.com");
        cs.add("nameIdFormat", SAMLNameIdFormat.UNSPECIFIED);
        cs.add("nameIdAttribute", "").setRequired();
        // 10 * 60 = 600 seconds.
        cs.add("maxAssertionTime", 10 * 60).setRequired();
        cs.add("authnContext", SAMLAuthenticationContext.UNSPECIFIED);
        cs.add("signAssertion", true);
        // Key stores for SAML come from keys/saml and are shown only when signAssertion is "true".
        // The validator chain below first requires a non-empty samlspKeystore and then checks it
        // as PKCS12 with samlspKeystorePassword.
        cs.add("samlspKeystore", new DirFileProvider(filePathProvider.getPath("keys/saml"))).setExample("provide PKCS #12 file").displayIf("signAssertion", new String[] { "true" }).setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=samlspKeystore\",\"downloadTitle\": \"Download certificate.\" }").setFieldClass("required");
        cs.add("samlspKeystorePassword", "").setSecret().displayIf("signAssertion", new String[] { "true" });
        
        cs.add("samlspEnableLogin", true).setLabel("Enable SAML Login").setDescription("Check this to enable " + AppInfo.getDisplayName() + " Login dialog for user authentication during SAML SSO.").setNote("Note: allows SAML authentication for users not authenticated using " + AppInfo.getDisplayName() + " client software.");
        // Edited as a textarea limited to 2000 characters.
        cs.add("samlspLoginDisclaimer", "You have no KeyShield SSO client or you are not authenticated to the KeyShield SSO at the moment. You can authenticate manually here now, this authentication will be valid for SAML integration only. The second option is to use the KeyShield SSO client, authenticate and try to connect to the service again.").setEditorType("textarea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }");
        // Shown only when the SAML login dialog is disabled; defaults to "authfailed".
        cs.add("samlspLoginRedirectURI", "authfailed").displayIf("samlspEnableLogin", new String[] { "false" }).setExample("e.g. http://yoursite/authPage.html or authfailed").setOptional();
        
        // validation
        cs.addValidator(new UniqueInstanceValueValidator("providerName"));
        
        // TODO improve validator
        cs.addValidator(new ConditionalValidator("signAssertion", new ValidatorChain(new ConfigValidator[] {
                new NonEmptyStringValidator("samlspKeystore", "m:cfg.err.valuemissing"), 
                new KeyStoreValidator(filePathProvider.getPath("keys/saml"), "PKCS12", "samlspKeystore", "samlspKeystorePassword") })));

        // Created with only a key, so this section has no label or description, unlike the other
        // sections.
        cs = newSection(RADIUS_SECTION_KEY);
        cs.add("radiusAccEnabled", false);
        // The shared secret is required even though accounting defaults to disabled.
        cs.add("radiusAccSharedSecret", "changeit").setRequired();
        cs.add("radiusAccHost", "").setFieldClass("required");
        cs.add("radiusAccPort", DEFAULT_RADIUS_ACCOUNTING_PORT).setRequired();
        cs.add("radiusAccRetryCount", 3).setRequired();
        cs.add("radiusAccKeepalive", true);
        
        // Subschema for each radiusAccGroups item: the group name is required and the alias
        // optional. Each item maps to GroupAlias.
        ConfigSection groupAliasSubschema = new ConfigSection("gaSubschema");
        groupAliasSubschema.add("radiusAccGroupName").setRequired();
        groupAliasSubschema.add("radiusAccGroupAlias");
        
        cs.add("radiusAccGroups", groupAliasSubschema, GroupAlias.class).setMultivalue();

        // validation
        cs.addValidator(new IntValueValidator("radiusAccPort", 1, 65535));
        // A retry count of 0 is accepted, unlike broadcastRepeatCount, which must be at least 1.
        cs.addValidator(new IntValueValidator("radiusAccRetryCount", 0, 100));
        
        // clustering config
        cs = newSection(CLUSTERING_SECTION_KEY, "Clustering", AppInfo.getDisplayName() + " clustering configuration");
        // The clustering section holds node address and port, a shared secret, a hidden cipher id
        // and a peer list. Only clusterNodePort is range-checked.
        cs.add("enableClustering", false).setLabel("Enabled").setDescription("Check this to enable " + AppInfo.getDisplayName() + " clustering."). setNote("Note: allows you to link multiple " + AppInfo.getDisplayName() + " instances together.");
        cs.add("clusterNodeAddress", "127.0.0.1").setRequired();
        cs.add("clusterNodePort", 5900).setRequired();
        cs.add("clusterSharedSecret", "notsecret").setRequired().setSecret();
        cs.add("clusterSymmetricEncryptionAlgorithm", "PBEWithSHAAND128BITAES-CBC-BC").setRequired().setHidden().setLabel("Symmetric cipher id.");
        // Peers are "address:port" items split on ','; the examples use the default node port
        // 5900.
        cs.add("clusterNodes").setLabel("Cluster nodes").setOptional().setMultivalue().setSeparator(',').setValueLabel("Cluster node address").setValueDescription("Peer cluster node 'address:port' - e.g.  <strong>192.168.5.50:5900</strong>").setDescription("List of peer " + AppInfo.getDisplayName() + " cluster nodes.</br><br/>example: <strong>clusterNodes</strong>= \"192.168.5.101:5900\",\"192.168.5.102:5900\"");

        // validation
        cs.addValidator(new IntValueValidator("clusterNodePort", 1, 65535));
    }

    /**
     * Two-stage upgrade: AppConfigV3 lifts v1 to v3, then upgradeFromV3 lifts the result to v4. A
     * ConfigValueException can only come from the first stage.
     */
    public static Properties upgradeFromV1(Properties v1props, FilePathProvider filePathProvider) throws ConfigValueException
    {
        Properties v3props = AppConfigV3.upgradeFromV1(v1props, filePathProvider);
        return upgradeFromV3(v3props, filePathProvider);
    }

    /**
     * Same chain as for v1, entering AppConfigV3 at its v2 upgrade.
     */
    public static Properties upgradeFromV2(Properties v2props, FilePathProvider filePathProvider) throws ConfigValueException
    {
        Properties v3props = AppConfigV3.upgradeFromV2(v2props, filePathProvider);
        return upgradeFromV3(v3props, filePathProvider);
    }
    
    /**
     * Works in place: v4props is the same object as v3props, so the caller's Properties is changed
     * and then returned. Every LDAP instance is rewritten, and configVersion is set to 4 at the
     * end.
     */
    public static Properties upgradeFromV3(Properties v3props, FilePathProvider filePathProvider)
    {
        AppConfigV4 config = new AppConfigV4(filePathProvider);
        config.init();
        
        Properties v4props = v3props;
        
        // Instance IDs come from the "ldap" instance list. An empty list skips the loop and only
        // the version is updated.
        List<String> instances = parseInstancesList(v4props, "ldap");
        for (String instanceID : instances)
        {
            // Builds the instance prefix for this ID; instanceKey then appends each field name to
            // it.
            String instance = templateInstanceKey("ldap", instanceID);
            String host = (String)v4props.get(instanceKey(instance, "ldapHost"));
            String port = (String)v4props.get(instanceKey(instance, "ldapPort"));
            String ssl = (String)v4props.get(instanceKey(instance, "ldapSSL"));
            
            // Missing values default to localhost, 389 and false. These differ from the 636 and
            // true defaults of the new subschema, so upgraded connectors keep the old defaults.
            if (host == null) host = "localhost";
            if (port == null) port = "389";
            if (ssl == null) ssl = "false";
            
            // Writes one multivalue item holding an escaped JSON object with keys host, port and
            // ssl. Host and port are quoted, while ssl is inserted bare, so it must read true or
            // false. For example, host dc1, port 636 and ssl true yield the quoted item
            // {\"host\":\"dc1\",\"port\":\"636\",\"ssl\":true}.
            v4props.put(instanceKey(instance, "ldapServers"), "\"{\\\"host\\\":\\\"" + host + "\\\",\\\"port\\\":\\\"" + port + "\\\",\\\"ssl\\\":" + ssl + "}\"");

            // The old keys are removed only after their values are copied, so each instance ends
            // with ldapServers alone.
            v4props.remove(instanceKey(instance, "ldapHost"));
            v4props.remove(instanceKey(instance, "ldapPort"));
            v4props.remove(instanceKey(instance, "ldapSSL"));
            
            // Seeds manual-login attributes from the existing user ID attribute, passed through
            // Multivalue.escapeValue so it forms a single list item.
            String userIdAttribute = (String)v4props.get(instanceKey(instance, "userIdAttribute"));
            if (userIdAttribute != null)
            {
                v4props.put(instanceKey(instance, "mmLoginAttributes"), Multivalue.escapeValue(userIdAttribute));
            }
            else 
            {
                // With no attribute set, both fields get cn; the literal "\"cn\"" is the
                // already-quoted form of that single item.
                v4props.put(instanceKey(instance, "userIdAttribute"), "cn");
                v4props.put(instanceKey(instance, "mmLoginAttributes"), "\"cn\"");
            }
            
        }
        
        
        // Set after all instances are rewritten, so a property set tagged 4 has already had the
        // ldapServers conversion.
        v4props.put("configVersion", Integer.toString(AppConfigV4.CONFIG_VERSION));
        
        return v4props;
    }
    
    /**
     * Moves one value from oldKey to newKey under the same instance prefix. Nothing happens when
     * the old key is absent, and an existing newKey value is overwritten. For example, with
     * instance "a", a_x=1 becomes a_y=1.
     */
    public static void renameKey(Properties v2props, String instanceID, String oldKey, String newKey)
    {
        String key = instanceKey(instanceID, oldKey);
        String val = (String)v2props.get(key);
        if (val != null) 
        {
            v2props.remove(key);
            v2props.put(instanceKey(instanceID, newKey), val);
        }
    }
    
    /**
     * A blank instanceID yields the bare key, as for top-level values. Otherwise the ID and the
     * key are joined with "_": instanceKey("a", "ldapHost") gives "a_ldapHost".
     */
    private static String instanceKey(String instanceID, String key)
    {
        if (StringUtils.isBlank(instanceID))
            return key;
        else 
            return instanceID + "_" + key;
    }
    
}

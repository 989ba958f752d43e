/*
 * Defines version 6 of the server configuration schema and converts older property sets to it. The
 * constructor builds every section in one pass. A single ConfigSection variable is switched by
 * each newSection or newSectionTemplate call, and the add, validator and callback calls that
 * follow attach to that section until the next switch. Template sections such as ldap, if and
 * client are referenced from other sections through SectionInstances. The static upgrade methods
 * send versions 1 to 4 through AppConfigV5 to reach version 5. Version 5 properties are then
 * rewritten, with three old user lists merged into kshieldUsers, and loaded into a fresh version 6
 * schema.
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
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.libs.config.StringRegexValidator;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.sso.config.IntervalValueValidator;
import cz.drabevex.sso.config.RegexValidator;
import cz.drabevex.sso.config.SAMLAttributeValue;
import cz.drabevex.sso.config.UniqueInstanceValueValidator;
import cz.drabevex.sso.radius.GroupAlias;
import cz.drabevex.sso.saml.SAMLAuthenticationContext;
import cz.drabevex.sso.saml.SAMLNameFormat;
import cz.drabevex.sso.saml.SAMLNameIdFormat;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.AliasFormat;
import cz.drabevex.sso.services.AliasMapping;
import cz.drabevex.sso.services.AttributeAlias;
import cz.drabevex.sso.services.KShieldUser;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LogService;
import cz.drabevex.sso.services.SSONotificationFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * The schema lives in the Config base class and is filled in by the constructor. upgradeFromV5
 * calls init() right after constructing both this class and AppConfigV5, and only then calls load
 * or set on them.
 */
public class AppConfigV6 extends Config {
	public static final String ADMIN_PASSWORD_PATTERN="cvcvsdddscvcvsddd";
	public static final String LDAPSRV_SECTION_KEY="ldapsrv";
	public static final String CLUSTERING_SECTION_KEY="clustering";
	public static final String LOGGING_SECTION_KEY="logging";
	public static final String RADIUS_SECTION_KEY="radius";
	public static final String RADIUSSRV_SECTION_KEY="radiussrv";
	public static final String HTTPCLIENT_SECTION_KEY="httpclient";
	/**
	 * Used as the default for two options: radiusAccPort in the radius template and radiusSrvPort
	 * in the radiussrv template. Both therefore start at 1813, and validators further down check
	 * both against 1..65535.
	 */
	private static final int DEFAULT_RADIUS_ACCOUNTING_PORT=1813;  //default accounting port
	/**
	 * The default for connectionTimeout in ifoptions.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT=180; //default client connection timeout (seconds)
	/**
	 * Written into the hidden configVersion option at the end of upgradeFromV5. It replaces both
	 * the schema default of 1 and whatever value came in with the old properties.
	 */
	public static final int CONFIG_VERSION = 6;

    /**
     * Stored as the webHTTPMode option of the general section, where ENABLED is the default.
     */
    public enum WebHTTPMode {
        ENABLED,    //HTTP is enabled
        DISABLED,   //HTTP is disabled
        API         //only JSON/XML API is accessible over HTTP
    }

	/**
	 * filePathProvider is used only to resolve the keys directory for the four DirFileProvider
	 * keystore options: httpsKeystore, embeddedLDAPKeystore, apiKeystore and samlspKeystore. Each
	 * chained setter after add acts on the option that this add returned. Options are declared in
	 * the order the add calls run.
	 */
	public AppConfigV6(FilePathProvider filePathProvider)
	{
		// Reassigned at the start of each section. An add or addValidator call lands in whichever
		// section cs holds at that moment, so moving a line across a newSection or
		// newSectionTemplate call moves the option into another section.
		ConfigSection cs;
		// In this section only the HTTP and HTTPS listener options get defaults, 8485 and 8486. No
		// range validator is attached to webPort or httpsPort here, unlike the port options in
		// later sections.
		cs=newSection("general");
			cs.add("webAddress","0.0.0.0").setLabel("Web address").setDescription(AppInfo.getDisplayName()+" web (HTTP) interface address.").setRequired();
			cs.add("webPort",8485).setLabel("Web port").setDescription(AppInfo.getDisplayName()+" web interface HTTP port.").setRequired();
			cs.add("webHTTPMode",WebHTTPMode.ENABLED).setLabel("HTTP mode").setDescription("Web interface HTTP (plaintext) mode. Possible values: enabled (default), disabled, API (only JSON/XML API is accessible).");
			cs.add("httpsPort",8486).setLabel("HTTPS port").setDescription(AppInfo.getDisplayName()+" web interface HTTPS port.").setRequired();
			// The keystore query parameter in the download URI repeats the option name,
			// httpsKeystore. The same pairing is used for the other keystore options below, so a
			// rename has to change both strings.
			cs.add("httpsKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"httpsKeystore",false)).setExample("provide PKCS #12 file")
					.setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\"," +
							         "\"downloadTitle\": \"Download certificate.\" }");
			cs.add("httpsKeystorePassword","").setLabel("HTTPS keystore password").setDescription("HTTPS key store password. Used to read HTTPS keys and certificates from the keys/ssl.p12 file.").setSecret();
            cs.add("appPath","/");

		// webUsername defaults to admin. webPassword is added with a name only, so it has no
		// default value.
		cs=newSection("authentication");
			cs.add("webUsername","admin").setLabel("Username").setDescription("Web interface username. Set webPassword to enable "+AppInfo.getDisplayName()+" web interface authentication.");
			cs.add("webPassword").setLabel("Password").setDescription("Web interface password.").setSecret();

            // Each kshieldUsers item is built from this subschema: a required dn plus four flags
            // that default to false. The items map to KShieldUser objects, and upgradeFromV5 fills
            // this list from the three old user lists.
            ConfigSection kshieldUserSubschema=new ConfigSection("kshieldUser");
            kshieldUserSubschema.setNestedResourceKeys(true);
            kshieldUserSubschema.add("dn").setRequired();
            kshieldUserSubschema.add("adminUser",false).setNote("m:cfg.kshieldUser.adminUser.note");
            kshieldUserSubschema.add("messagingUser",false).setNote("m:cfg.kshieldUser.messagingUser.note");
            kshieldUserSubschema.add("tokenmanEditPerm",false).setNote("m:cfg.kshieldUser.tokenmanEditPerm.note");
            kshieldUserSubschema.add("tokenmanEditTemp",false).setNote("m:cfg.kshieldUser.tokenmanEditTemp.note");
            // The three-argument add ties the subschema to the KShieldUser class. setMultivalue
            // makes the option a list of such items rather than a single one.
            cs.add("kshieldUsers",kshieldUserSubschema,KShieldUser.class).setMultivalue();
			// From here to the end of the section, each option is marked hidden.
			cs.add("debugLog",false).setHidden();
            cs.add("showHiddenOptions",false).setHidden();
            cs.add("natExceptions").setHidden().setMultivalue().setMultiValueSeparator(',').setLabel("NAT Exceptions").
                    setDescription("Allow connection from these IP addresses even if the client is behind NAT.").
                    setValueLabel("allowed client IP address").
                    setValueDescription("IP address of client allowed to connect from behind NAT (it's the NAT interface IP, not the station IP) -  for testing only.");
            cs.add("httpMaxTotalConnections",5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
            cs.add("httpDefaultThreads",20).setHidden().setDescription("Default number of HTTP threads started.");
            // With the defaults, the stats database holds 48 slots of 3600 seconds each, which is
            // 172800 seconds, or 48 hours of history.
            cs.add("statsStepCount",48).setHidden().setDescription("How many time slots (steps) are stored in stats database. If you change this, stop "+AppInfo.getDisplayName()+", delete files in stats folder, start "+AppInfo.getDisplayName()+".");
            cs.add("statsStepSeconds",3600).setHidden().setDescription("Stats time slot size (in seconds) - default is 3600 = 1 hour.");
            cs.add("statsAutoSaveFreqSeconds",600).setHidden().setDescription("How often stats are saved to disk (in seconds).");
            // TimeUnit.MINUTES.toSeconds(5) returns the long 300. The cast to int gives the
            // default of 300 seconds.
            cs.add("connectorTestIntervalSeconds",(int)TimeUnit.MINUTES.toSeconds(5)).setHidden().
                    setDescription("Time between offline LDAP server tests.").setEditorType("TimeInterval");
            cs.add("mock",false).setHidden().setDescription("Use mock implementation of SSO module - for testing only - don't enable!");
	        cs.add("mockUsers",false).setHidden().setDescription("Return list of users even if no user is authenticated - for testing and DEMO purpose - don't enable!");
	        cs.add("mockAuth",false).setHidden().setDescription("Allow special "+AppInfo.getDisplayName()+" client to fake it's IP address - it's for testing only - don't enable!");
            cs.add("cmd",false).setHidden();
            cs.add("unsecureConfigAccess",false).setHidden().setDescription("Allow access to configuration file from web interface even if not secured by password.");
            cs.add("showClusteringConfig",false).setHidden().setLabel("Show clustering config (experimental)");
            // The default of 1 applies only to a freshly built schema. An upgraded configuration
            // gets CONFIG_VERSION written here by upgradeFromV5.
            cs.add("configVersion",1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

        cs=newSection(LOGGING_SECTION_KEY);
            cs.add("diagnosticLogMode", LogService.DiagnosticLogMode.DEFAULT).setLabel("Diagnostic log").setDescription("Diagnostic log type.");
            cs.add("diagnosticLogDisplayLines",10000).setRequired();
            // The condition compares against the literal CLIENT rather than a
            // LogService.DiagnosticLogMode name() call. Renaming that enum constant would not be
            // picked up here.
            cs.add("diagnosticLogClientIP").setLabel("Client IP").setOptional().setMultivalue().setSeparator(',').
                    setValueLabel("Client IP address").
                    setValueDescription("Enable diagnostic log for "+ AppInfo.getDisplayName()+" client with this IP address.").
                    setDescription("Limits diagnostic log by client IP address. If no IP address is provided, all client communication is logged.").
                    displayIf("diagnosticLogMode","CLIENT");

            // The default of 10000 falls inside the accepted range of 10..1000000 lines.
            cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines",10,1000000));

        // Fields declared on a template section are repeated for each instance created from it.
        // addDescription gives each instance its own displayName and description fields.
        cs = newSectionTemplate("apiAuth");
            addDescription(cs);
            // The placeholder "-" is shown read-only in a monospaced editor, so the key cannot be
            // typed in by hand.
            cs.add("apiKey","-").setEditorClass("monospaced").setReadOnly();
            cs.add("sendMessageAllowed",false).setNote("m:cfg.sendMessageAllowed.note");
            cs.add("authIPAddress").setMultivalue();
            // Items of this list are drawn from the class named by setItemClass, like
            // samlServiceProviders in the ldap template.
            cs.add("authConnectors").setMultivalue().setItemClass("connector.instances"); //authentication connectors (optional)


		cs=newSectionTemplate("ldap");
			// Instances of this template are identified through the ldapInstanceID key.
			cs.setInstanceIDKey("ldapInstanceID");
			cs.add("enabled",true).setLabel("Enabled").setDescription("Uncheck (false) to disable this connector.");
            addDescription(cs);

            cs.addFieldSet("m:cfg.ldapconnection.title").setDescription("m:cfg.ldapconnection.desc");
			// The server type defaults to GENERIC. Several displayIf conditions below key off its
			// enum name: the manager credentials and searchBase are shown for EDIR, AD and
			// GENERIC, while the EDIR and AD option groups each show for one type only.
			cs.add("ldapServerType", LDAPServerType.GENERIC);

            // Each ldapServers item has a required host and a port defaulting to 636 with ssl on.
            // The list maps to ServerAddress objects and is itself required, so a connector needs
            // at least one server entry.
            ConfigSection ldapServerSubschema=new ConfigSection("ldapServer");
            ldapServerSubschema.setNestedResourceKeys(true);
            ldapServerSubschema.add("host").setRequired();
            ldapServerSubschema.add("port",636).setRequired();
            ldapServerSubschema.add("ssl",true);
            cs.add("ldapServers",ldapServerSubschema,ServerAddress.class).setMultivalue().setRequired();

            cs.add("loadBalancing",false);
			// Both manager credentials are required, yet they are shown only for EDIR, AD and
			// GENERIC. For the EMBEDDED type, the before-validate callback near the end of this
			// template fills them in from the ldapsrv section.
			cs.add("mgrUser").setRequired().setExample("e.g. cn=kshieldmgr,o=org or cn=kshieldmgr,cn=Users,dc=DOMAIN,dc=local")
                    .displayIf("ldapServerType",LDAPServerType.EDIR.name(),LDAPServerType.AD.name(),LDAPServerType.GENERIC.name());
			cs.add("mgrPassword").setRequired().setSecret()
                    .displayIf("ldapServerType",LDAPServerType.EDIR.name(),LDAPServerType.AD.name(),LDAPServerType.GENERIC.name());
	        // Defaults to 8 pooled LDAP connections for each connector instance.
	        cs.add("ldapConnectionPoolSize",8).setLabel("ClientConnection pool size").setDescription("Number of LDAP connections "+AppInfo.getDisplayName()+" will keep alive to improve performance of LDAP requests.");


            cs.addFieldSet("m:cfg.ldapauth.title").setDescription("m:cfg.ldapauth.desc");
			// The default value is the word root. For the EMBEDDED type the callback overwrites it
			// with ou=users.
			cs.add("searchBase","root").setExample("m:cfg.searchBase.example")
                    .displayIf("ldapServerType",LDAPServerType.EDIR.name(),LDAPServerType.AD.name(),LDAPServerType.GENERIC.name());
			cs.add("searchSubtree",true).setNote("m:cfg.searchSubtree.note");
	        // include and exclude are comma-separated FDN lists. Both are optional, so leaving
	        // them empty stays valid.
	        cs.add("include").setLabel("Include").setOptional().setMultivalue().setSeparator(',').
			        setValueLabel("included FDN").
			        setValueDescription("Included FDNs e.g. "+" <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>").
			        setDescription("List of FDNs allowed for authentication.<br/><br/>example: <strong>include</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
	        cs.add("exclude").setLabel("Exclude").setOptional().setMultivalue().setSeparator(',').
			        setValueLabel("excluded FDN").
			        setValueDescription("Excluded FDNs e.g. "+" <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>").
			        setDescription("List of FDNs excluded from authentication.<br/><br/>example: <strong>exclude</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");

			cs.add("enableManualMethod",true);
			// Shown only while enableManualMethod is true, which is the default.
			cs.add("mmLoginAttributes").setLabel("Manual Login attributes").setOptional().setMultivalue().setSeparator(',').
			        setValueLabel("Login attribute").setValueDescription("Attribute used to search for LDAP user object during manual authentication.").
                    setDescription("List of attributes used to search for LDAP user object during manual authentication.<br/><br/>example: <strong>mmLoginAttributes</strong>= cn,uid")
                    .displayIf("enableManualMethod","true");
            // useKerberos and each Kerberos option below repeat the enableManualMethod condition.
            // The Kerberos fields chain two displayIf calls, so they depend on both useKerberos
            // and enableManualMethod.
            cs.add("useKerberos",false).setNote("m:cfg.useKerberos.note").displayIf("enableManualMethod","true");
			cs.add("kdcHost").displayIf("useKerberos","true").displayIf("enableManualMethod","true");
			// The Kerberos KDC port defaults to 88.
			cs.add("kdcPort",88).displayIf("useKerberos","true").displayIf("enableManualMethod","true");
			// The principal defaults to krbtgt and is also marked hidden, on top of its display
			// conditions.
			cs.add("kerberosServerPrincipal","krbtgt").displayIf("useKerberos","true").setHidden().displayIf("enableManualMethod","true");
			cs.add("kerberosRealm").displayIf("useKerberos","true").displayIf("enableManualMethod","true");


            // enableEDIRMethod and enableADMethod both default to true, but each is shown only for
            // its own server type. The other types never display the flag, even though the stored
            // value stays true.
            cs.add("enableEDIRMethod",true).displayIf("ldapServerType",LDAPServerType.EDIR.name());
            cs.add("enableADMethod",true).displayIf("ldapServerType",LDAPServerType.AD.name());
            cs.add("enableUIDMethod",false);
			cs.add("enableHWTokenMethod",false).setNote("m:cfg.enableHWTokenMethod.note");
			cs.add("enableRadiusAuth",false).setNote("m:cfg.enableRadiusAuth.note");
			// The authentication section also declares a mockAuth option. This one belongs to each
			// ldap instance, so the two are separate settings.
			cs.add("mockAuth",false).setHidden(); //allow client IP address fake

            cs.add("samlServiceProviders").setMultivalue().setItemClass("samlsp.instances"); //service provider list

			// This field set and the options after it, down to the AD field set, are shown only
			// for EDIR servers.
			cs.addFieldSet("m:cfg.edirAuthParams.label").setDescription("m:cfg.edirAuthParams.desc").displayIf("ldapServerType",LDAPServerType.EDIR.name());
	        cs.add("enableNetworkAddressUpdate",false).setLabel("Network address update").
	                setDescription("Enables updating of networkAddress LDAP attribute for authenticated clients (when set to true).<br/><br/>"+AppInfo.getDisplayName()+" provides it's own user object attribute '"+"tdpSSONetworkAddress"+"' which you should map (in iManager) to LDAP attribute name 'networkAddress'. Don't use this option without the mapping, it will not work as intended - see documentation for more details. ");
			// maxTokenAge and minTokenValidity are both shown only while enableEDIRMethod is true.
			// Their defaults are 360 and 180 seconds. As the descriptions put it, a token keeps a
			// remaining life above 180 seconds only during its first 180 seconds.
			cs.add("maxTokenAge",360).setLabel("Max token age").setDescription("Maximum age in seconds for authentication token. Tokens are automatically deleted after this time.").displayIf("enableEDIRMethod","true");
			cs.add("minTokenValidity",180).setLabel("Min token validity").setDescription("Token with remaining lifetime (seconds) higher than this value can be reused for client authentication.").displayIf("enableEDIRMethod","true");
			cs.add("allowedTreeName").setOptional().setHidden();
			cs.add("customAttributes",false).displayIf("enableEDIRMethod","true");
			// Two chained displayIf calls apply here: customAttributes must be true, and the
			// server type must be EDIR.
			cs.addFieldSet("m:cfg.edirCustomAttrs.label").setDescription("m:cfg.edirCustomAttrs.desc")
			  .displayIf("customAttributes","true").displayIf("ldapServerType",LDAPServerType.EDIR.name());
			// The attribute options that follow all default to an empty string. tokenAttribute and
			// networkAddressAttribute are also marked optional.
			cs.add("auxiliaryClassName","").setExample("m:cfg.auxiliaryClassName.example");
			cs.add("tokenAttribute","").setOptional().setExample("attribute used to store authentication tokens when eDirectory method is enabled");
			cs.add("networkAddressAttribute","").setOptional();

			// Shown only for AD servers, in the same way as the EDIR field set above.
			cs.addFieldSet("m:cfg.adAuthParams.label").setDescription("m:cfg.adAuthParams.desc").displayIf("ldapServerType",LDAPServerType.AD.name());
			cs.add("ntlmAuthEnabled",false);
			// allowedDomains is displayed only while ntlmAuthEnabled is false. The ntlmAuth
			// options below are displayed only while it is true, so the editor shows one group or
			// the other.
			cs.add("allowedDomains").setLabel("Allowed Domains").setOptional().setMultivalue().
			        setValueDescription("Allowed AD domain name list.").setValueLabel("Domain").setSeparator(',').
			        setDescription("List of full Active Directory domain names (e.g. yourdomain.local or yourcompany.com) that are allowed to authenticate. " +
					        "Clients authenticating from domains not listed here are rejected. If not set, then  authentication from all domains is allowed.").displayIf("ntlmAuthEnabled","false");
            // The NTLM fields are flagged through setFieldClass("required") rather than
            // setRequired(), unlike ldapServers or mgrUser.
            cs.add("ntlmAuthDomain","").displayIf("ntlmAuthEnabled","true").setExample("e.g. yourdomain.local").setFieldClass("required");
			cs.add("ntlmAuthDCHost","").displayIf("ntlmAuthEnabled","true").setExample("e.g. DCSERVERNAME."+"yourdomain.local or 192.168.0.10").setFieldClass("required");
			cs.add("ntlmAuthDCName","").displayIf("ntlmAuthEnabled","true").setExample("e.g. DCSERVERNAME (NETBIOS or DNS name of Domain Controller server)").setFieldClass("required");
			cs.add("ntlmAuthServiceAccount","").displayIf("ntlmAuthEnabled","true").setExample("e.g. KEYSHIELDSSO").setFieldClass("required");
			cs.add("ntlmAuthServicePassword","").setSecret().displayIf("ntlmAuthEnabled","true").setFieldClass("required");

            cs.addFieldSet("m:cfg.ldapattr.title").setDescription("m:cfg.ldapattr.desc");
            // The defaults cn and GUID decide which LDAP attributes back the username and x-GUID
            // values.
            cs.add("userIdAttribute","cn").setLabel("User ID attribute")
                    .setDescription("LDAP attribute returned as a screenName (username) attribute by "+ AppInfo.getDisplayName()+".");
            cs.add("guidAttribute","GUID").setLabel("GUID attribute")
                    .setDescription("LDAP attribute returned as x-GUID (globally unique id) attribute by "+ AppInfo.getDisplayName()+".");
            // The two hardware-token attributes appear only with enableHWTokenMethod true. The ID
            // attribute carries the required field class, while the temporary ID attribute does
            // not.
            cs.add("hwTokenIDAttribute","").setFieldClass("required").displayIf("enableHWTokenMethod","true");
            cs.add("hwTokenTempIDAttribute","").displayIf("enableHWTokenMethod","true");
            cs.add("hwTokenAuxiliaryClassName","").setExample("m:cfg.hwTokenAuxiliaryClassName.example");
            // The value is a comma-separated list. The special name x-memberOf is accepted
            // alongside ordinary LDAP attribute names.
            cs.add("optionalAPIAttributes").setLabel("Optional API attributes").setMultivalue().setSeparator(',').
                    setValueLabel("LDAP attribute").
                    setValueDescription("Name of the LDAP attribute that can be retrieved using "+ AppInfo.getDisplayName()+
                            " API. Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.").
                    setDescription("List of LDAP attributes that can be retrieved using userByIP?attributes=attr1,attr2,attrN " +
                            " SSO API query. Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.<br/><br/>" +
                            "example: <strong>optionalAPIAttributes</strong>=mail,x-memberOf,cn");

            // Each attributeAliases item needs an alias and an attribute. It has a format
            // defaulting to DEFAULT and a mapping defaulting to IDENTITY. mappingRegex shows only
            // for the MATCHED and MATCHED_OR_FIRST mappings, so it stays hidden for the default.
            ConfigSection attrAliasSubschema=new ConfigSection("attributeAlias");
            attrAliasSubschema.setNestedResourceKeys(true);
            attrAliasSubschema.add("alias").setRequired();
            attrAliasSubschema.add("attribute").setRequired();
            attrAliasSubschema.add("aliasFormat",AliasFormat.DEFAULT);
            attrAliasSubschema.add("aliasMapping",AliasMapping.IDENTITY);
            attrAliasSubschema.add("mappingRegex","").setFieldClass("required").displayIf("aliasMapping",
                    AliasMapping.MATCHED.name(),AliasMapping.MATCHED_OR_FIRST.name());
            cs.add("attributeAliases",attrAliasSubschema,AttributeAlias.class).setMultivalue().setOptional();


			// Inside the anonymous processor below, this would refer to the processor itself, so
			// the outer configuration is captured in a final local. config.get then reads the
			// ldapsrv values when the callback runs, not when the constructor runs.
			final Config config=this;
            //for the embedded LDAP server, fill in manager credentials and search base before validation
            cs.addBeforeValidateCallback(new ConfigValuesProcessor() {
                public void process(ConfigValues vals, Messages msg) {
                    // The raw string value is compared case-sensitively with the EMBEDDED enum
                    // name. A missing ldapServerType gives null, equals returns false, and the
                    // values are left as they are.
                    if (LDAPServerType.EMBEDDED.name().equals(vals.getValue("ldapServerType"))) {
                        vals.set("mgrUser", config.get("embeddedLDAPManager")); //manager DN
                        vals.set("mgrPassword", config.get("embeddedLDAPManagerPassword")); //manager password
                        // The fixed search base ou=users matches the container in the default
                        // embeddedLDAPManager DN, cn=kshieldmgr,ou=users.
                        vals.set("searchBase","ou=users");
                    }
                }
            });

		cs=newSectionTemplate("if");
            addDescription(cs);
			cs.add("serverAddress","0.0.0.0").setLabel("Interface address").setDescription("IP address/hostname on which "+AppInfo.getDisplayName()+" server will listen for incoming client connections.").setExample("0.0.0.0");
			cs.add("serverPort",9011).setLabel("Interface port").setDescription("TCP port on which "+AppInfo.getDisplayName()+" server will listen for incoming client connections.").setExample("default port is 9011");
			cs.add("overrideClientConfig",false).setLabel("Override server address").setNote("Use another hostname/address and port in generated client configuration file.");
			cs.add("clientAddress","0.0.0.0").setLabel("Server address").setDescription("IP address/hostname which client uses to connect to this interface.").setExample("e.g. 192.168.100.1")
                    .displayIf("overrideClientConfig","true");
			cs.add("clientPort",9011).setLabel("Server port").setDescription("TCP port which client uses to connect to this interface.").setExample("default port is 9011")
                    .displayIf("overrideClientConfig","true");
			// Links the listener to instances of the ldap template. The option is required, so
			// each listener must name at least that link.
			cs.add("ldap",new SectionInstances(this,"ldap",false)).setRequired();
			// serverPort must be a valid TCP port, 1..65535. clientPort has no validator of its
			// own here.
			cs.addValidator(new IntValueValidator("serverPort",1,65535));
			cs.addValidator(new ConditionalValidator("overrideClientConfig",
					    new StringRegexValidator("serverAddress", "^(0\\.0\\.0\\.0.+|(?!0\\.0\\.0\\.0).*)$",
							  "Client cannot use 0.0.0.0 as server IP address. Change address to specific IP address or use Server address override.")).negate());
			// Same regex, applied to clientAddress under the non-negated overrideClientConfig
			// condition.
			cs.addValidator(new ConditionalValidator("overrideClientConfig",
					    new StringRegexValidator("clientAddress", "^(0\\.0\\.0\\.0.+|(?!0\\.0\\.0\\.0).*)$",
							  "Cannot use 0.0.0.0 as server IP address")));


		// Global options for all listeners. connectionTimeout defaults to
		// DEFAULT_CONNECTION_TIMEOUT, 180 seconds.
		cs=newSection("ifoptions");
			cs.add("connectionTimeout",DEFAULT_CONNECTION_TIMEOUT).setLabel("ClientConnection timeout").setDescription("Client connection timeout. Client connections with no communication for specified timeout are closed by "+AppInfo.getDisplayName()+" server. Client periodically (keepaliveInterval parameter in kshield.cfg) sends keep-alive commands to prevent this.").setEditorType("TimeInterval");
			cs.add("pingAllClients",false).setHidden().setDescription("Send NOOP packet to each connection every connectionTimeout/2 seconds.");

		// With the defaults, a reconnect request goes to each target on port 9011 three times, 50
		// ms apart. The validators allow 1..100 repeats and 0..120000 ms, which is up to two
		// minutes.
		cs=newSection("broadcast");
			cs.add("broadcastTargets").setLabel("Broadcast networks").setMultivalue().setSeparator(',')
                .setDescription("List of TCP broadcast addresses for sending reconnect request after the "+AppInfo.getDisplayName()+" server startup."+
                    "<br/><br/>example: <strong>broadcastTargets</strong>=172.22.255.255:9011,192.168.5.255:9011,192.168.11.255:9011")
                .setValueDescription("TCP broadcast addresses for sending reconnect request after the "+AppInfo.getDisplayName()+" server startup. <p>example: "+"172.22.255.255:9011"+"</p>")
                .setValueLabel("Broadcast network address");
			cs.add("broadcastPort",9011).setLabel("Broadcast port");
			cs.add("broadcastRepeatCount",3).setLabel("Broadcast repeat");
			cs.add("broadcastRepeatDelayMS",50).setLabel("Broadcast delay");
			cs.addValidator(new IntValueValidator("broadcastPort",1,65535));
			cs.addValidator(new IntValueValidator("broadcastRepeatCount",1,100));
			cs.addValidator(new IntValueValidator("broadcastRepeatDelayMS",0,120000));

        // Settings for the embedded LDAP server. The read-only manager DN and its password set
        // here are copied into EMBEDDED ldap connectors by the before-validate callback.
        cs=newSection(LDAPSRV_SECTION_KEY);
            cs.add("enableEmbeddedLDAP",false).setLabel("Enabled").setDescription("Check this to enable "+AppInfo.getDisplayName()+" embedded LDAP server.")
                    .setNote("Note: Disabling embedded LDAP server will <b>NOT</b> delete LDAP server database!");

            cs.addFieldSet("m:cfg.eldapAddr.title").setDescription("m:cfg.eldapAddr.desc");
            cs.add("embeddedLDAPHost","127.0.0.1").setRequired();
            cs.add("embeddedLDAPPort",389).setRequired();
            cs.add("embeddedLDAPHostSSL","127.0.0.1").setRequired();
            cs.add("embeddedLDAPPortSSL",636).setRequired();
            cs.add("embeddedLDAPKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"embeddedLDAPKeystore",false)).setExample("provide PKCS #12 file")
                    .setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=embeddedLDAPKeystore\"," +
                            "\"downloadTitle\": \"Download certificate.\" }");
            cs.add("embeddedLDAPKeystorePassword","").setSecret();

            cs.addFieldSet("m:cfg.eldapAuth.title").setDescription("m:cfg.eldapAuth.desc");
            cs.add("embeddedLDAPAdmin","uid=admin,ou=system").setReadOnly();
            // Both passwords default to the string default, are required and are stored as
            // secrets.
            cs.add("embeddedLDAPPassword","default").setRequired().setSecret();
            cs.add("embeddedLDAPManager","cn=kshieldmgr,ou=users").setReadOnly();
            cs.add("embeddedLDAPManagerPassword","default").setRequired().setSecret();

        // Keystore and certificate timing for the API.
        cs=newSection("api");
            cs.add("apiKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"apiKeystore",false)).setExample("provide PKCS #12 file")
                    .setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=apiKeystore\"," +
                            "\"downloadTitle\": \"Download certificate.\" }");
            cs.add("apiKeystorePassword","").setDescription(AppInfo.getDisplayName()+" API keystore password. Used to read signing and encryption keys for user info certificates.").setSecret();
            cs.add("apiCertValidity",60).setDescription("User certificate notAfter attribute uses the current time plus this value (seconds).");
            // apiCertNotBeforeSkew defaults to 15 and is not range-checked here.
            cs.add("apiCertNotBeforeSkew",15);
            cs.add("stationKeyRegex");
            // stationKeyRegex is optional, but RegexValidator checks it under the message key
            // m:cfg.err.regexinvalid.
            cs.addValidator(new RegexValidator("stationKeyRegex", "m:cfg.err.regexinvalid"));

        cs=newSection("samlidp");
            cs.setNestedResourceKeys(true);
            // The IdP entity ID defaults to the application display name, and baseURL starts
            // empty.
            cs.add("entityId",AppInfo.getDisplayName());
            cs.add("baseURL","");

        // One instance per SAML service provider. The validator at the end of this template checks
        // providerName across instances.
        cs=newSectionTemplate("samlsp");
            addDescription(cs);
            cs.add("providerName","").setRequired().setExample("e.g. google.com or http"+"s://test.my.salesforce.com").setFieldClass("required");

            cs.add("nameIdFormat", SAMLNameIdFormat.UNSPECIFIED);
            cs.add("nameIdAttribute","").setRequired();

            // Each attributeValues item maps a SAML attribute name to an LDAP attribute.
            // nameFormat defaults to UNSPECIFIED and the value type to xs:string. Items map to
            // SAMLAttributeValue.
            ConfigSection attrValueSubschema=new ConfigSection("attributeValue");
            attrValueSubschema.setNestedResourceKeys(true);
            attrValueSubschema.add("name").setRequired();
            attrValueSubschema.add("nameFormat", SAMLNameFormat.UNSPECIFIED);
            attrValueSubschema.add("ldapAttribute").setRequired();
            attrValueSubschema.add("type","xs:string");
            cs.add("attributeValues",attrValueSubschema,SAMLAttributeValue.class).setMultivalue().setOptional();

            // maxAssertionTime is required and defaults to 600.
            cs.add("maxAssertionTime",600).setRequired();
            cs.add("authnContext", SAMLAuthenticationContext.UNSPECIFIED);
            cs.add("signAssertion",true);
            // Unlike the other keystores, this DirFileProvider gets an extra saml argument. It is
            // shown only while signAssertion is true, which is the default, together with its
            // password.
            cs.add("samlspKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"samlspKeystore","saml",false)).setExample("provide PKCS #12 file").displayIf("signAssertion","true")
                    .setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=samlspKeystore\"," +
                            "\"downloadTitle\": \"Download certificate.\" }").setFieldClass("required");
            cs.add("samlspKeystorePassword","").setSecret().displayIf("signAssertion","true");
            cs.add("samlspACSURL","").setOptional().setExample("e.g. http"+"s://login.microsoftonline.com/login.srf");
            cs.add("samlspEnableCustomTemplates",true).setLabel("Custom Templates").
                    setNote("Allows loading of custom SAML templates from dynamic/saml/{SAML SP ID} subdirectory. See Help for details.").
                    setDescription("SAML templates (assertion,login,etc.) are loaded from dynamic/saml/ subdirectory of your "+AppInfo.getDisplayName()+" installation directory." +
                            " When you need to modify the default template for example for SAML assertion, you need to create subdirectory matching ID of your SAML Service Provider." +
                            " For example if you create SAML SP with ID 'google', you should copy template files you need to modify from dynamic/saml into dynamic/saml/google." +
                            "<br/><p>You need to copy only files you want to modify. Templates files that are not found in this subdirectory will be loaded from parent (dynamic/saml) directory. Template files are using FreeMarker template language (see <a href=\"http://freemarker.org/docs/dgui_quickstart_basics.html\">freemarker.org</a>).</p>");

	        // The username label, password label, disclaimer and disclaimer style are shown while
	        // samlspEnableLogin is true. samlspLoginRedirectURI is shown when it is false.
	        cs.add("samlspEnableLogin",true).setLabel("Enable SAML Login").setDescription("Check this to enable "+AppInfo.getDisplayName()+" Login dialog for user authentication during SAML SSO.")
				.setNote("Note: allows SAML authentication for users not authenticated using "+AppInfo.getDisplayName()+" client software.");
	        cs.addFieldSet("m:cfg.samlspLoginParams.label").setDescription("m:cfg.samlspLoginParams.desc");
	        cs.add("samlspUsernameLabel").displayIf("samlspEnableLogin","true");
	        cs.add("samlspPasswordLabel").displayIf("samlspEnableLogin","true");
	        cs.add("samlspLoginDisclaimer",
			        "<h3>Disclaimer</h3>You have no "+AppInfo.getDisplayName()+" client or you are not authenticated to the KeyShield SSO at the moment. You can authenticate manually here now, this authentication will be valid for SAML integration only. The second option is to use the KeyShield SSO client, authenticate and try to connect to the service again.").setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }").displayIf("samlspEnableLogin","true");
	        cs.add("samlspDisclaimerStyle","border: 0px solid grey; background-color: white; box-shadow: 1px 1px 3px #BBB inset; padding: 1em;").setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }").displayIf("samlspEnableLogin","true");
	        // Defaults to the relative value saml/authfailed and is optional.
	        cs.add("samlspLoginRedirectURI","saml/authfailed").displayIf("samlspEnableLogin","false").setExample("e.g. http"+"://yoursite/authPage.html or authfailed").setOptional();
            // UniqueInstanceValueValidator checks providerName across all samlsp instances, not a
            // single field.
            cs.addValidator(new UniqueInstanceValueValidator("providerName"));


		// radiusAccEnabled is added before addDescription, so it comes ahead of the display name
		// and description in field order. Other templates in this class do the same with their
		// enabled flag.
		cs=newSectionTemplate(RADIUS_SECTION_KEY);
            cs.add("radiusAccEnabled",false);
            addDescription(cs);

            cs.add("radiusAccHost","").setFieldClass("required");
            cs.add("radiusAccPort",DEFAULT_RADIUS_ACCOUNTING_PORT).setRequired();
			// The shared secret is required and stored as a secret, with the default changeit.
			cs.add("radiusAccSharedSecret","changeit").setSecret().setRequired();
            cs.add("radiusNameIdAttribute","");
			// The range is 0..100, so zero retries is accepted. The port is limited to 1..65535.
			cs.add("radiusAccRetryCount",3).setRequired();
			cs.add("radiusAccKeepalive",true);

            // Each radiusAccGroups item requires a group name. The alias is optional. Items map to
            // GroupAlias.
            ConfigSection groupAliasSubschema=new ConfigSection("radiusGroups");
            groupAliasSubschema.setNestedResourceKeys(true);
            groupAliasSubschema.add("radiusAccGroupName").setRequired();
            groupAliasSubschema.add("radiusAccGroupAlias");
            cs.add("radiusAccGroups",groupAliasSubschema,GroupAlias.class).setMultivalue();
            cs.addValidator(new IntValueValidator("radiusAccPort",1,65535));
            cs.addValidator(new IntValueValidator("radiusAccRetryCount",0,100));

        // RADIUS server instances listen on radiusSrvPort, which also defaults to 1813. Each
        // instance authenticates against an ldap instance chosen through radiusSrvConnector.
        cs=newSectionTemplate(RADIUSSRV_SECTION_KEY);
            cs.add("radiusSrvEnabled",true);
            addDescription(cs);

            cs.add("radiusSrvHost","").setFieldClass("required");
            cs.add("radiusSrvPort",DEFAULT_RADIUS_ACCOUNTING_PORT).setRequired();
            cs.add("radiusSrvSharedSecret","changeit").setRequired();
            // Uses the same SectionInstances link to the ldap template as the ldap option of the
            // if template.
            cs.add("radiusSrvConnector",new SectionInstances(this,"ldap",false)).setRequired(); //connector for authentication
            cs.addValidator(new IntValueValidator("radiusSrvPort",1,65535));

        // One instance per outgoing HTTP notification target. It is disabled by default and
        // filtered by SSONotificationFilter, starting at LOGIN.
        cs=newSectionTemplate(HTTPCLIENT_SECTION_KEY);
            cs.setNestedResourceKeys(true);
            cs.add("enabled",false);
            addDescription(cs);

            cs.add("url").setRequired();
            cs.add("notificationFilter", SSONotificationFilter.LOGIN);
            cs.add("maxRequests",4);
            // TimeUnit.SECONDS.toSeconds(10) is 10 and toSeconds(15) is 15, so the three timing
            // defaults are 10, 10 and 15 seconds.
            cs.add("connectTimeout",(int)TimeUnit.SECONDS.toSeconds(10)).setEditorType("TimeInterval");
            cs.add("connectionTimeout",(int)TimeUnit.SECONDS.toSeconds(10)).setEditorType("TimeInterval");
            cs.add("retryDelay",(int)TimeUnit.SECONDS.toSeconds(15)).setEditorType("TimeInterval");
            // maxRequests accepts 1..1000 and defaults to 4.
            cs.addValidator(new IntValueValidator("maxRequests",1,1000));
            // The upper bound TimeUnit.HOURS.toSeconds(1) is 3600, with factor 1. Each of the
            // three timing options accepts 1 to 3600 seconds.
            cs.addValidator(new IntervalValueValidator("connectTimeout",1,(int)TimeUnit.HOURS.toSeconds(1),1,"m:cfg.httpclient.connectTimeout.outofrange"));
            cs.addValidator(new IntervalValueValidator("connectionTimeout",1,(int)TimeUnit.HOURS.toSeconds(1),1,"m:cfg.httpclient.connectionTimeout.outofrange"));
            cs.addValidator(new IntervalValueValidator("retryDelay",1,(int)TimeUnit.HOURS.toSeconds(1),1,"m:cfg.httpclient.retryDelay.outofrange"));

		// Client instances hold the settings sent to connecting clients. clientOptions is a string
		// of single-letter flags, for example BHD.
		cs=newSectionTemplate("client");
			cs.setNestedResourceKeys(true);
            addDescription(cs);

            cs.add("clientOptions","").setLabel("Client options").setDescription(" Client options are sent to "+AppInfo.getDisplayName()+" client when connection is established."+
					" <br/><pre>"+
					" c ... enable LDAP login dialog on client connect\n"+
					" b ... enable LDAP login dialog on browser detect\n"+
			        " C ... enable UID login dialog on client connect\n"+
					" B ... enable UID login dialog on browser detect\n"+
					" H ... enable UID login history\n"+
					" D ... disable Exit menu entry\n"+
					" I ... disable Disconnect menu entry"+
					"</pre> example: BHD");
            // The client broadcastPort defaults to 9011 and is checked against 1..65535 further
            // down.
            cs.add("broadcastPort",9011).setLabel("Broadcast port").setDescription("Client notification broadcast UDP port number");

			cs.add("keepaliveInterval",60).setLabel("Keepalive interval").setDescription("Server connection validation interval.").setEditorType("TimeInterval");
			cs.add("disclaimerMessage","").setLabel("Login disclaimer").setDescription("Disclaimer message to display in client login window").setEditorType("TextArea")
                    .setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"Text of disclaimer message visible in client login dialog.\" }");
			cs.add("overrideClientConfig",true).setLabel("Override client config").setDescription("Set to false (unchecked) to allow client configuration file to override configuration sent by server. When set to true (checked), client configuration file will not be used.");

			// The token library, its parameters, passwordTimeout, userSwitching and
			// basicTokenPresentHold are shown only while hwTokenEnabled is true.
			cs.add("hwTokenEnabled",false);
			cs.add("hwTokenLibrary","dev_pcprox").displayIf("hwTokenEnabled","true");
			cs.add("hwTokenLibParams","").displayIf("hwTokenEnabled","true");
			cs.add("passwordTimeout",60).displayIf("hwTokenEnabled","true").setEditorType("TimeInterval");
			// inactivityTimeout defaults to 0, which the interval validator below accepts because
			// its minimum is 0.
			cs.add("inactivityTimeout",0).setEditorType("TimeInterval");
			cs.add("userSwitching",false).displayIf("hwTokenEnabled","true");
			cs.add("basicTokenPresentHold",0).setLabel("Basic Reader Hold Time")
				    .setDescription("For basic reader (withou token removal detection) KeyShield SSO client will report token/card as present for this ammount of time after the token was detected by reader.")
                    .displayIf("hwTokenEnabled","true").setEditorType("TimeInterval");

		    // startLocked and lockImage depend on lockingEnabled. lockImage defaults to lock.jpg.
		    cs.add("lockingEnabled",false);
			cs.add("startLocked", false).setNote("m:cfg.client.startLocked.note").displayIf("lockingEnabled","true");
			cs.add("lockImage","lock.jpg").displayIf("lockingEnabled","true");
			cs.add("advancedOptions",false);

			// These three validators pass 24 as the bound with 3600 as the fourth argument. The
			// keepaliveInterval validator below gives its bound directly in seconds, 3600, with a
			// fourth argument of 1.
			cs.addValidator(new IntervalValueValidator("basicTokenPresentHold",0,24,3600,"m:cfg.basicTokenPresentHold.outofrange"));
            cs.addValidator(new IntervalValueValidator("passwordTimeout",0,24,3600,"m:cfg.passwordTimeout.outofrange"));
			cs.addValidator(new IntervalValueValidator("inactivityTimeout",0,24,3600,"m:cfg.inactivityTimeout.outofrange"));
			cs.addValidator(new IntValueValidator("broadcastPort",1,65535));
			// keepaliveInterval defaults to 60 and must lie in 1..3600 seconds.
			cs.addValidator(new IntervalValueValidator("keepaliveInterval",1,(int)TimeUnit.HOURS.toSeconds(1),1,"m:cfg.keepaliveInterval.outofrange"));

            // The options after this field set, down to configVersion, sit under the advanced
            // group shown when advancedOptions is true.
            cs.addFieldSet("m:cfg.client_advanced.label").setDescription("m:cfg.client_advanced.desc").displayIf("advancedOptions","true");
	        cs.add("userIdLabel").setLabel("Custom username label").setDescription("Custom label for client login dialog username field.");
	        // As the descriptions put it, retries start at authRetryDelay and grow by
	        // authRetryIncPercent up to maxAuthRetryDelay. With the defaults that is 1, 1.5, 2.25
	        // seconds and so on, capped at 10. Reconnects follow 3, 4.5, 6.75 seconds and so on,
	        // capped at 300.
	        cs.add("authRetryDelay",1).setLabel("Auth delay (s)").setDescription("Initial authentication retry delay (seconds)");
			cs.add("authRetryIncPercent",50).setLabel("Auth delay inc (%)").setDescription("Percentual increment of authRetryDelay - increased up to maxAuthRetryDelay seconds.");
	        cs.add("maxAuthRetryDelay", 10).setLabel("Max auth delay (s)").setDescription("Maximum authentication retry delay (seconds)");
			cs.add("reconnectDelay",3).setLabel("Reconnect delay (s)").setDescription("Initial reconnect delay (seconds)");
			cs.add("reconnectIncPercent",50).setLabel("Reconnect delay inc (%)").setDescription("Percentual increment of reconnectDelay - increased up to maxReconnectDelay  seconds");
			cs.add("maxReconnectDelay",300).setLabel("Max reconnect delay (s)").setDescription("Maximum connection retry delay (seconds)");
			// randomDelay defaults to 1000 ms. Its validator below has a minimum of 1, so 0 is
			// rejected.
			cs.add("randomDelay",1000).setLabel("Random delay (ms)").setDescription("Random daly (0 to randomDelay milliseconds) added to the delay between each reconnect or authentication attempt");
	        cs.add("connectTimeout",10).setLabel("Connect timeout (s)").setDescription("TCP connect timeout (seconds)");
	        cs.add("broadcastRandomDelay",10000).setLabel("Broadcast random delay (ms)").setDescription("Random delay (0 to broadcastRandomDelay milliseconds) - after receiving UDP reconnect request, the client waits before attempting connection to server");
			cs.add("monitorLevel",0).setLabel("Log level").setDescription("Set to 5 to enable diagnostic log file.");
			// configVersion here belongs to each client instance. upgradeFromV5 sets only the
			// general configVersion key.
			cs.add("configVersion",1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

			// Each delay and percent option has a lower bound of 1. monitorLevel is the only
			// option here that accepts 0, with a range of 0..10.
			cs.addValidator(new IntValueValidator("authRetryDelay",1,86400));  //1 sec up to 1 day
			cs.addValidator(new IntValueValidator("authRetryIncPercent",1,1000));
			cs.addValidator(new IntValueValidator("maxAuthRetryDelay",1,86400)); //1 sec up to 1 day
			cs.addValidator(new IntValueValidator("reconnectDelay",1,86400)); //1 sec up to 1 day
			cs.addValidator(new IntValueValidator("reconnectIncPercent",1,1000));
			cs.addValidator(new IntValueValidator("maxReconnectDelay",1,86400)); //1 sec up to 1 day
			cs.addValidator(new IntValueValidator("randomDelay",1,100000)); //1 ms up to 100 sec
			cs.addValidator(new IntValueValidator("connectTimeout",1,10*60)); //1 sec up to 10 minutes
	        cs.addValidator(new IntValueValidator("broadcastRandomDelay",1,100000));
			cs.addValidator(new IntValueValidator("monitorLevel",0,10));

		// Maps an if listener instance to a client settings instance. Both are required. The
		// SectionInstances flag is false for the interface link and true for the config link.
		cs=newSectionTemplate("client_mapping");
			cs.setNestedResourceKeys(true);
            addDescription(cs);
			cs.add("interface",new SectionInstances(this,"if",false)).setRequired();
			cs.add("config",new SectionInstances(this,"client",true)).setRequired();

        cs=newSection(CLUSTERING_SECTION_KEY);
            cs.add("enableClustering",false).setLabel("Enabled").setDescription("Check this to enable "+AppInfo.getDisplayName()+" clustering.")
                    .setNote("Note: allows you to link multiple "+AppInfo.getDisplayName()+" instances together.");

            cs.add("clusterNodeAddress","127.0.0.1").setRequired();
            cs.add("clusterNodePort",5900).setRequired();
            // The shared secret is required and defaults to notsecret.
            cs.add("clusterSharedSecret","notsecret").setRequired().setSecret();
            // Hidden and required, with the cipher identifier string as its default.
            cs.add("clusterSymmetricEncryptionAlgorithm","PBEWithSHAAND128BITAES-CBC-BC").setRequired().setHidden().setLabel("Symmetric cipher id.");
            cs.add("clusterNodes").setLabel("Cluster nodes").setOptional().setMultivalue().setSeparator(',').
                    setValueLabel("Cluster node address").
                    setValueDescription("Peer cluster node 'address:port' - e.g. "+" <strong>192.168.5.50:5900</strong>").
                    setDescription("List of peer "+AppInfo.getDisplayName()+" cluster nodes.<br/><br/>example: <strong>clusterNodes</strong>= \"192.168.5.101:5900\",\"192.168.5.102:5900\"");

            // Only the local clusterNodePort is range-checked. The peer entries in clusterNodes
            // are not checked here.
            cs.addValidator(new IntValueValidator("clusterNodePort",1,65535));
	}

	/**
	 * Adds the same pair of fields, displayName and description, to whichever template is passed
	 * in. The fields are placed where the call occurs, which is why the enabled flags come first
	 * in some templates. displayName is capped at 30 characters and description at 2000 by editor
	 * attributes.
	 */
	private void addDescription(ConfigSection cs) {
        cs.add("displayName","").setLabel("m:cfg.displayName.label").setDescription("m:cfg.displayName.desc").setEditorAttrs("{ \"maxlength\": 30 }");
        cs.add("description","").setLabel("m:cfg.description.label").setDescription("m:cfg.description.desc").setEditorType("TextArea").
                     setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }");
    }

	/**
	 * Versions 1 to 4 each reach version 5 through the matching AppConfigV5 method and then take
	 * the same upgradeFromV5 step. The kshieldUsers conversion therefore happens only in one
	 * place.
	 */
	public static Properties upgradeFromV1(Properties v1props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v5props=AppConfigV5.upgradeFromV1(v1props,filePathProvider);
		return upgradeFromV5(v5props,filePathProvider);
	}

	public static Properties upgradeFromV2(Properties v2props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v5props=AppConfigV5.upgradeFromV2(v2props,filePathProvider);
		return upgradeFromV5(v5props,filePathProvider);
	}

	public static Properties upgradeFromV3(Properties v3props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v5props=AppConfigV5.upgradeFromV3(v3props,filePathProvider);
		return upgradeFromV5(v5props,filePathProvider);
	}

	public static Properties upgradeFromV4(Properties v4props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v5props=AppConfigV5.upgradeFromV4(v4props,filePathProvider);
		return upgradeFromV5(v5props,filePathProvider);
	}

	/**
	 * Builds an empty v6 schema and separately loads the v5 properties into an AppConfigV5. It
	 * then takes that configuration's original properties, replaces the three old user lists with
	 * a kshieldUsers value, and loads the result into the v6 schema. Any ConfigValueException from
	 * loading stops the upgrade.
	 */
	public static Properties upgradeFromV5(Properties v5props, FilePathProvider filePathProvider) throws ConfigValueException {
        AppConfigV6 config=new AppConfigV6(filePathProvider);
		config.init();

		//generate v6 properties from v5
		AppConfigV5 v5cfg=new AppConfigV5(filePathProvider);
		v5cfg.init();
		v5cfg.load(v5props);
		// The user lists are read from v5cfg, not from v6props. Removing the keys below does not
		// affect the lists passed to addUsers.
		Properties v6props=v5cfg.getOriginalConfigProperties();

		//remove old user list values
		v6props.remove("ssoWebAdmins");
        v6props.remove("webUsers");
        v6props.remove("tokenmanUsers");

        //generate kshieldUser values
        Map<String,KShieldUser> users=new TreeMap<String,KShieldUser>(String.CASE_INSENSITIVE_ORDER);
        List<KShieldUser> userList=new ArrayList<KShieldUser>();
        // Each old list sets its own flags. ssoWebAdmins sets adminUser, webUsers sets
        // messagingUser, and tokenmanUsers sets both tokenman flags. A DN in ssoWebAdmins and
        // tokenmanUsers ends with admin, perm and temp true and messaging false.
        addUsers(users,v5cfg.getCaseExactValueSet("ssoWebAdmins"),true,false,false,false);
        addUsers(users,v5cfg.getCaseExactValueSet("webUsers"),false,true,false,false);
        addUsers(users,v5cfg.getCaseExactValueSet("tokenmanUsers"),false,false,true,true);
        userList.addAll(users.values());
        // Multivalue.make joins the merged users with a comma separator into the single
        // kshieldUsers property.
        v6props.setProperty("kshieldUsers", Multivalue.make(userList,','));

		//load values to current version and update configVersion
        config.load(v6props);
        // The version is written after load, so it wins over the configVersion carried over from
        // the old properties.
        config.set("configVersion",Integer.toString(CONFIG_VERSION)); //sync config version with actual value
        return config.makeProperties();
    }

    /**
     * Merges one old user list into the map. A null set is skipped. A DN already present keeps its
     * flags and gains any flag this list sets, because the values are combined with OR and are
     * never cleared. For example, an admin entry later found in tokenmanUsers stays admin and
     * gains both tokenman flags.
     */
    private static void addUsers(Map<String, KShieldUser> users, Set<String> valueSet, boolean adminUser, boolean messagingUser, boolean tokenmanEditPerm, boolean tokenmanEditTemp) {
        if (valueSet!=null) {
            for (String dn:valueSet) {
                KShieldUser existing=users.get(dn);
                if (existing!=null) {
                    existing.setAdminUser(existing.isAdminUser()||adminUser);
                    existing.setMessagingUser(existing.isMessagingUser()||messagingUser);
                    existing.setTokenmanEditPerm(existing.isTokenmanEditPerm()||tokenmanEditPerm);
                    existing.setTokenmanEditTemp(existing.isTokenmanEditTemp()||tokenmanEditTemp);
                } else {
                    // The sixth constructor argument is always false for upgraded users.
                    users.put(dn,new KShieldUser(dn,adminUser,messagingUser,tokenmanEditPerm,tokenmanEditTemp,false));
                }
            }
        }
    }


    /**
     * Moves one property from oldKey to newKey, both scoped by instanceKey. An absent old key
     * leaves the properties unchanged. An existing value under the new key is replaced by put.
     */
    public static void renameKey(Properties v2props, String instanceID, String oldKey, String newKey) {
		String key=instanceKey(instanceID,oldKey);
		String val=(String)v2props.get(key);
		if (val!=null) {
			v2props.remove(key);
			v2props.put(instanceKey(instanceID,newKey),val);
		}
	}

	/**
	 * Builds the property name for an instance option, for example ldap1 and host give ldap1_host.
	 * A null, empty or whitespace-only instanceID returns the bare key.
	 */
	private static String instanceKey(String instanceID, String key) {
		if (StringUtils.isBlank(instanceID)) return key;
		else return instanceID+"_"+key;
	}
}

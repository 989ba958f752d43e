/*
 * Defines the version-2 server configuration schema and the upgrade of version-1 settings into it.
 * The constructor declares fixed sections ("general", "ifoptions", "broadcast") and two templates
 * ("if", "ldap"); named instances are later created from the templates. Each value has a default,
 * label, validators and display rules. upgradeFromV1 builds fresh V2 and V1 schemas and calls
 * init() on each before loading values. It then copies across the V1 keys the V2 schema also
 * defines. Next it turns the V1 per-method LDAP settings (eDirectory, AD, generic LDAP, UID) into
 * "ldap" connector instances, folding a method into an earlier connector when its server settings
 * match. Finally it adds one "if" instance bound to the first connector and returns the properties
 * stamped as version 2.
 */
package cz.drabevex.sso.config.ver;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.sso.config.ClientInterfacePortValidator;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.LDAPServerType;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSTrustConfigV2 extends Config {

    /**
     * Written into the returned properties as configVersion at the very end of upgradeFromV1,
     * overriding the value set on the loaded config.
     */
    public static final int CONFIG_VERSION = 2;

    private static final Logger log = LoggerFactory.getLogger(WSTrustConfigV2.class);

    /**
     * Default for ifoptions connectionTimeout, in seconds. It lies inside the 1..3600 range
     * enforced by the section validator.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 180;

    /**
     * Values for general webHTTPMode, whose default is ENABLED. API restricts the plaintext port
     * to the JSON/XML API, as the option description states.
     */
    public static enum WebHTTPMode {
        ENABLED,
        DISABLED,
        API
    }

    /**
     * Sections are declared in order, and each cs.add returns the value so its setters can be
     * chained. Templates declared with newSectionTemplate get no values here; upgradeFromV1
     * instantiates them with newSectionFromTemplate.
     */
    public WSTrustConfigV2(FilePathProvider filePathProvider) {
        ConfigSection cs;

        cs = newSection("general", "General/Web interface",
                "General " + AppInfo.getDisplayName() + " server configuration and Web interface/API configuration.");

        cs.add("webAddress", "0.0.0.0").setLabel("Web address")
                .setDescription(AppInfo.getDisplayName() + " web (HTTP) interface address.");
        cs.add("webPort", 8485).setLabel("Web port")
                .setDescription(AppInfo.getDisplayName() + " web interface HTTP port.");
        cs.add("webHTTPMode", WebHTTPMode.ENABLED).setLabel("HTTP mode")
                .setDescription("Web interface HTTP (plaintext) mode. Possible values: enabled (default), disabled, API (only JSON/XML API is accessible).");
        cs.add("httpsPort", 8486).setLabel("HTTPS port")
                .setDescription(AppInfo.getDisplayName() + " web interface HTTPS port.");
        cs.add("httpsKeystorePassword").setLabel("HTTPS keystore password")
                .setDescription("HTTPS key store password. Used to read HTTPS keys and certificates from the keys/ssl.p12 file.").setSecret();

        cs.add("appPath", "/");

        cs.add("webUsername", "admin").setLabel("Username")
                .setDescription("Web interface username. Set webPassword to enable " + AppInfo.getDisplayName() + " web interface authentication.");
        cs.add("webPassword").setLabel("Password")
                .setDescription("Web interface password.").setSecret();
        // Each entry is a DN that itself contains commas, which are also this option's separator.
        // That is why the description's example wraps every ID in quotes.
        cs.add("ssoWebAdmins")
                .setLabel("Admins (SSO)")
                .setOptional()
                .setMultivalue()
                .setSeparator(',')
                .setValueLabel("User ID")
                .setValueDescription("Admin user ID - e.g  <strong>cn=admin,o=org</strong> or <strong>cn=Administrator,cn=Users,dc=dom,dc=local</strong>")
                .setDescription("List of user IDs allowed to access the " + AppInfo.getDisplayName() + " web interface." +
                        "</br><br/>example: <strong>ssoWebAdmins</strong>= \"cn=admin,o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");

        cs.add("wstrustKeystorePassword").setLabel(AppInfo.getDisplayName() + " keystore password")
                .setDescription(AppInfo.getDisplayName() + " key store password. Used to read signing and encryption keys from the keys/wstrust.p12 file.").setSecret();
        // x-memberOf is a pseudo attribute that returns the user's groups rather than an LDAP
        // attribute of that name, per the value description.
        cs.add("optionalAPIAttributes")
                .setLabel("Optional API attributes")
                .setMultivalue()
                .setSeparator(',')
                .setValueLabel("LDAP attribute")
                .setValueDescription("Name of the LDAP attribute that can be retrieved using "+ AppInfo.getDisplayName() +
                        " API. <br/>Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.")
                .setDescription("List of LDAP attributes that can be retrieved using userByIP?attributes=attr1,attr2,attrN  SSO API query." +
                        "<br/>Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user." +
                        "<br/><br/>example: <strong>optionalAPIAttributes</strong>=mail,x-memberOf,cn");
        cs.add("debugLog", false);
        cs.add("showHiddenOptions", false).setHidden();

        cs.add("natExceptions")
                .setHidden()
                .setMultivalue()
                .setMultiValueSeparator(',')
                .setLabel("NAT Exceptions")
                .setDescription("Allow connection from these IP addresses even if the client is behind NAT.")
                .setValueLabel("allowed client IP address")
                .setValueDescription("IP address of client allowed to connect from behind NAT (it's the NAT interface IP, not the station IP) -  for testing only.");


        // Hidden tuning options such as this do not appear in the normal option list;
        // showHiddenOptions is declared above as the general switch for them.
        cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
        cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
        // With the defaults, 48 steps of 3600 s each keep 48 hours of statistics. Changing the
        // count needs the stats files removed, as the description says.
        cs.add("statsStepCount", 48).setHidden().setDescription("How many time slots (steps) are stored in stats database. If you change this, stop " + AppInfo.getDisplayName() + ", delete files in stats folder, start " + AppInfo.getDisplayName() + ".");
        // 60 * 60 = 3600 seconds, so each stats slot covers one hour.
        cs.add("statsStepSeconds", 60 * 60).setHidden().setDescription("Stats time slot size (in seconds) - default is 3600 = 1 hour.");
        // 10 * 60 = 600 seconds, so stats are written to disk every ten minutes.
        cs.add("statsAutoSaveFreqSeconds", 10 * 60).setHidden().setDescription("How often stats are saved to disk (in seconds).");

        // The mock flags below are hidden, default to false and are described as test-only
        // switches.
        cs.add("mock", false).setHidden().setDescription("Use mock implementation of SSO module - for testing only - don't enable!");
        cs.add("mockUsers", false).setHidden().setDescription("Return list of users even if no user is authenticated - for testing and DEMO purpose - don't enable!");
        cs.add("mockAuth", false).setHidden().setDescription("Allow special " + AppInfo.getDisplayName() + " client to fake it's IP address - it's for testing only - don't enable!");
        cs.add("cmd", false).setHidden();

        // Hidden and false by default. When true, the description says the config file is
        // reachable from the web interface without a password.
        cs.add("unsecureConfigAccess", false).setHidden().setDescription("Allow access to configuration file from web interface even if not secured by password.");

        // config version
        cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

        //
        // "Interface" template section
        //
        cs = newSectionTemplate("if");

        // Template value: every "if" instance gets its own listen address, defaulting to all
        // interfaces.
        cs.add("serverAddress", "0.0.0.0").setLabel("Interface address")
                .setDescription("IP address/hostname on which " + AppInfo.getDisplayName()
                        + " server will listen for incoming client connections.")
                .setExample("0.0.0.0");

        // Default 9011 matches the default broadcastPort, so reconnect broadcasts reach clients on
        // the same port.
        cs.add("serverPort", 9011).setLabel("Interface port")
                .setDescription("TCP port on which " + AppInfo.getDisplayName() + " server will listen for incoming "
                        + "client connections.").setExample("default port is 9011");
        // ldap connectors instance selection key
        cs.add("ldap", new SectionInstances(this, "ldap", false)).setRequired();

        // Rejects ports outside 1..65535 before the port-opening validator below runs against the
        // address and port.
        cs.addValidator(new IntValueValidator("serverPort", 1, 65535));
        // try open the selected interface -> if unsuccessful, show error msg
        cs.addValidator(new ClientInterfacePortValidator("serverAddress", "serverPort"));

        //
        // client interface options section
        //

        cs = newSection("ifoptions", "Client interface options", "Client interface options");

        // Clients must send keep-alives more often than this. With the default 180 s, a connection
        // silent for 180 s is closed.
        cs.add("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT).setLabel("ClientConnection timeout")
                .setDescription("Client connection timeout in seconds. Client connections with no communication for specified timeout "
                        + "are closed by " + AppInfo.getDisplayName() + " server. Client periodically (keepaliveInterval parameter "
                        + "in wstclient.cfg) sends keep-alive commands to prevent this.");

        // With the default timeout of 180 s this pings every 90 s.
        cs.add("pingAllClients", false).setHidden()
                .setDescription("Send NOOP packet to each connection every connectionTimeout/2 seconds.");

        // The timeout is limited to 1..3600 s.
        cs.addValidator(new IntValueValidator("connectionTimeout", 1, 3600));

        //
        // broadcast section
        //
        cs = newSection("broadcast", "Broadcast configuration", AppInfo.getDisplayName() + " server broadcast configuration.");

        // Entries take the form address:port, as in the description's example, and are sent
        // reconnect requests after startup.
        cs.add("broadcastTargets").setLabel("Broadcast networks").setMultivalue().setSeparator(',')
                .setDescription("List of TCP broadcast addresses for sending reconnect request "
                        + "after the " + AppInfo.getDisplayName() + " server startup."
                        + "<br/><br/>example: <strong>broadcastTargets</strong>=172.22.255.255:9011,192.168.5.255:9011,192.168.11.255:9011")
                .setValueDescription("TCP broadcast addresses for sending reconnect request after the " + AppInfo.getDisplayName() + " server startup.")
                .setValueLabel("Broadcast network address");
        cs.add("broadcastPort", 9011).setLabel("Broadcast port");
        cs.add("broadcastRepeatCount", 3).setLabel("Broadcast repeat");
        cs.add("broadcastRepeatDelayMS", 50).setLabel("Broadcast delay");

        // The repeat count is at least 1, and the delay may be 0..120000 ms.
        cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
        // Caps repeats at 100, so at most 100 sends per target.
        cs.addValidator(new IntValueValidator("broadcastRepeatCount", 1, 100));
        // 120000 ms is two minutes between repeats at most.
        cs.addValidator(new IntValueValidator("broadcastRepeatDelayMS", 0, 120000));


        //
        // "Connector" configurable section
        //
        cs = newSectionTemplate("ldap");
        cs.setInstanceIDKey("ldapInstanceID"); // used in "Interface" section

        cs.add("enabled", true).setLabel("Enabled")
                .setDescription("Uncheck (false) to disable this connector.");

        // Selects which method flags and field sets are shown: the EDIR and AD entries below use
        // displayIf on its name. The upgrade writes LDAPServerType.EDIR.name() or AD.name() here.
        cs.add("ldapServerType", LDAPServerType.GENERIC);

        cs.add("ldapHost", "localhost").setLabel("LDAP server").setRequired()
                .setDescription("LDAP server used for LDAP authentication method.");
        // Required with a default. The upgrade also switches ldapSSL on when the copied port is
        // 636.
        cs.add("ldapPort", 389).setLabel("LDAP port").setRequired()
                .setExample("389 for plaintext, 636 for SSL connection");

        // Defaults to false. The upgrade only sets it to true for port 636, and any other port
        // leaves the default.
        cs.add("ldapSSL", false);

        // Required but with no default, so a connector cannot be saved until the manager DN is
        // set.
        cs.add("wstrustMgrFDN").setRequired().setExample(
                "e.g. cn=wstrustmgr,o=org or cn=wstrustmgr,cn=Users,dc=DOMAIN,dc=local");
        cs.add("wstrustMgrPassword").setRequired().setSecret();

        // The default is the literal text "root". The upgrade overwrites it with the V1
        // searchBase.
        cs.add("searchBase", "root").setLabel("LDAP search base")
                .setDescription("LDAP container used as a search base for LDAP authentication user lookup. When search base is not set, search starts at the root of LDAP tree.")
                .setExample("e.g. o=org or leave empty to search from the root of the tree");

        //include exclude
        cs.add("include")
                .setLabel("Include")
                .setOptional()
                .setMultivalue()
                .setSeparator(',')
                .setValueLabel("included FDN")
                .setValueDescription("Included FDNs e.g  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>")
                .setDescription("List of FDNs allowed for authentication." +
                        "</br><br/>example: <strong>include</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
        // Works the same way as include, with the same quoting of comma-containing FDNs, but lists
        // FDNs refused for authentication.
        cs.add("exclude")
                .setLabel("Exclude")
                .setOptional()
                .setMultivalue()
                .setSeparator(',')
                .setValueLabel("excluded FDN")
                .setValueDescription("Excluded FDNs e.g  <strong>o=org</strong> or <strong>cn=User1,cn=Users,dc=dom,dc=local</strong>")
                .setDescription("List of FDNs excluded from authentication." +
                        "</br><br/>example: <strong>exclude</strong>= \"o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");

        // generic server ldap auth settings
        cs.add("enableLDAPMethod", true);
        // edir auth settings
        cs.add("enableEDIRMethod", true).displayIf("ldapServerType", LDAPServerType.EDIR.name());
        // ad auth settings
        cs.add("enableADMethod", true).displayIf("ldapServerType", LDAPServerType.AD.name());
        // uid auth settings
        cs.add("enableUIDMethod", false);
        // A per-connector hidden switch, separate from the general mockAuth option.
        cs.add("mockAuth", false).setHidden();
        cs.add("userIdAttribute", "cn").setLabel("LDAP user id attribute")
                .setDescription("LDAP attribute used by LDAP authentication for user lookup.");
        // Default 0. The upgrade copies the V1 pool size for the matching prefix.
        cs.add("ldapConnectionPoolSize", 0).setLabel("LDAP pool size")
                .setDescription("Number of LDAP connections " + AppInfo.getDisplayName() + " will keep alive to improve performance of LDAP requests.");

        // edir auth settings
        cs.addFieldSet("m:cfg.edirAuthParams.label").setDescription("m:cfg.edirAuthParams.desc")
            .displayIf("ldapServerType", LDAPServerType.EDIR.name());

        // Together with minTokenValidity: with 360 and 180, a token is reused only while more than
        // 180 s remain, i.e. during roughly its first 180 s.
        cs.add("maxTokenAge", 360).setLabel("Max token age")
                .setDescription("Maximum age in seconds for authentication token. Tokens are automatically "
                        + "deleted after this time.");
        cs.add("minTokenValidity", 180).setLabel("Min token validity")
                .setDescription("Token with remaining lifetime (seconds) higher than this value can be reused for client authentication.");
        // Optional and hidden with no default, and the upgrade does not set it.
        cs.add("allowedTreeName").setOptional().setHidden();
        cs.add("enableNetworkAddressUpdate", false).setLabel("Network address update")
                .setDescription("Enables updating of networkAddress LDAP attribute for authenticated clients (when set to true).<br/><br/>"
                        + AppInfo.getDisplayName()+" provides it's own user object attribute 'tdpWSTrustNetworkAddress' which you "
                        + "should map (in iManager) to LDAP attribute name 'networkAddress'. Don't use this option "
                        + "without the mapping, it will not work as intended - see documentation for more details. ");
        
        // ad auth settings
        cs.addFieldSet("m:cfg.adAuthParams.label").setDescription("m:cfg.adAuthParams.desc")
                .displayIf("ldapServerType", LDAPServerType.AD.name());

        // Filled during upgrade from the V1 allowedDomains value, only for the AD connector.
        // Leaving it empty allows every domain, per the description.
        cs.add("allowedDomains").setLabel("Allowed Domains").setOptional()
                .setMultivalue().setValueDescription("Allowed AD domain name list.").setValueLabel("Domain").setSeparator(',')
                .setDescription("List of full Active Directory domain names (e.g. YOURDOMAIN.local or yourcompany.com) that are "
                        + "allowed to authenticate. Clients authenticating from domains not listed here are rejected. "
                        + "If not set, then  authentication from all domains is allowed.");
    }

    /**
     * Upgrades config property values from config version 1 to version 2.
     * @param v1props properties read from config file (version 1)
     * @return upgraded properties for config version 2
     */
    public static Properties upgradeFromV1(Properties v1props, FilePathProvider filePathProvider) throws ConfigValueException {
        // The V2 schema is built first so transferValidProperties can test each V1 key against it.
        WSTrustConfigV2 v2cfg = new WSTrustConfigV2(filePathProvider);
        v2cfg.init();

        Properties props = new Properties();
        // The old file is loaded into a V1 schema so its values can be read through typed getters
        // such as getBoolean and getInt.
        WSTrustConfigV1 v1cfg = new WSTrustConfigV1(filePathProvider);
        v1cfg.init();
        v1cfg.load(v1props);

        // Both flags start true and are cleared when UID or generic LDAP settings are folded into
        // an earlier connector. This stops a duplicate connector from being created later.
        boolean processUID = true;
        boolean processLDAP = true;

        // Only keys the V2 schema knows are kept. Others, such as V1 prefixed LDAP keys, are only
        // logged.
        transferValidProperties(v2cfg, v1props, props);

        // Loads the filtered values, then marks the config as version 2.
        v2cfg.load(props);
        v2cfg.set("configVersion", "2");

        // edir connector - check if LDAP config is the same
        if (v1cfg.getBoolean("enableEDirAuth")) {
            // eDirectory is handled before AD and generic LDAP, so it is the first connector that
            // the other methods can be folded into.
            ConfigSection cs = v2cfg.newSectionFromTemplate("ldap", "eDirectory");
            Map<String,Object> vals = new TreeMap<>();
            // copy basic settings
            copyBasicLDAPParams(v1cfg, "edir_", vals);
            // The server type is stored as the enum name string, the same form displayIf compares
            // against.
            vals.put("ldapServerType", LDAPServerType.EDIR.name());
            // copy edir specific settings
            vals.put("maxTokenAge", v1cfg.getInt("maxTokenAge"));
            vals.put("minTokenValidity", v1cfg.getInt("minTokenValidity"));
            vals.put("enableNetworkAddressUpdate", v1cfg.getBoolean("enableNetworkAddressUpdate"));
            // check if LDAP authentication settings is the same
            if (v1cfg.getBoolean("enableLDAPAuth") && hasSameLDAPSettings(v1cfg, "edir_", "")) {
                // Generic LDAP points at the same server as eDirectory, so no separate "LDAP"
                // connector is built below.
                processLDAP = false;
            }
            // check if UID authentication settings is the same
            if (v1cfg.getBoolean("enableUIDAuth") && hasSameLDAPSettings(v1cfg, "edir_", "uid_")) {
                // UID uses the same server as eDirectory, so the method is switched on here
                // instead of creating a "UID" connector.
                processUID = false;
                vals.put("enableUIDMethod", true);
            }
            // store
            cs.set(new ConfigValues(v2cfg, vals), new Messages());
        }

        // ad connector
        if (v1cfg.getBoolean("enableADAuth")) {
            // The AD checks run whatever the eDirectory outcome was. If UID matches both servers,
            // both connectors get enableUIDMethod set to true.
            ConfigSection cs = v2cfg.newSectionFromTemplate("ldap", "AD");
            Map<String,Object> vals = new TreeMap<>();
            // copy basic settings
            copyBasicLDAPParams(v1cfg, "ad_", vals);
            // Stored as a name string, as for eDirectory; this makes the AD-only fields display.
            vals.put("ldapServerType", LDAPServerType.AD.name());
            // check if LDAP authentication settings is the same
            if (v1cfg.getBoolean("enableLDAPAuth") && hasSameLDAPSettings(v1cfg, "ad_", "")) {
                processLDAP = false;
            }
            // check if UID authentication settings is the same
            if (v1cfg.getBoolean("enableUIDAuth") && hasSameLDAPSettings(v1cfg, "ad_", "uid_")) {
                processUID = false;
                vals.put("enableUIDMethod", true);
            }
            // copy ad specific settings
            vals.put("allowedDomains", v1cfg.get("allowedDomains"));
            // allowedDomains was added to vals just before this call, so the AD connector is
            // stored with its domain list.
            cs.set(new ConfigValues(v2cfg, vals), new Messages());
        }

        // create ldap config
        if (processLDAP && v1cfg.getBoolean("enableLDAPAuth")) {
            // Reached only if generic LDAP auth is on and neither eDirectory nor AD shared its
            // server settings.
            ConfigSection cs = v2cfg.newSectionFromTemplate("ldap", "LDAP");
            Map<String,Object> vals = new TreeMap<>();
            // copy basic settings
            copyBasicLDAPParams(v1cfg, "", vals);
            // check if UID authentication settings is the same
            if (v1cfg.getBoolean("enableUIDAuth") && hasSameLDAPSettings(v1cfg, "", "uid_")) {
                // UID is folded into the generic LDAP connector when they match, even if it was
                // already folded into eDirectory or AD.
                processUID = false;
                vals.put("enableUIDMethod", true);
            }
            // store
            cs.set(new ConfigValues(v2cfg, vals), new Messages());
        }

        // create UID config - only if UID settings were not merged into another connector
        if (processUID && v1cfg.getBoolean("enableUIDAuth")) {
            // Built only when UID auth is on and no earlier connector matched its server settings.
            ConfigSection cs = v2cfg.newSectionFromTemplate("ldap", "UID");
            Map<String,Object> vals = new TreeMap<>();
            copyBasicLDAPParams(v1cfg, "uid_", vals);
            // All other methods are turned off, so this connector serves UID authentication alone.
            vals.put("enableLDAPMethod", false); vals.put("enableEDIRMethod", false); vals.put("enableADMethod", false); vals.put("enableUIDMethod", true);
            cs.set(new ConfigValues(v2cfg, vals), new Messages());
        }

        // create interface section
        List<ConfigSection> connectors = v2cfg.getInstances("ldap");
        // An interface needs a connector to reference. If no V1 method was enabled, no "if"
        // instance is created.
        if (!connectors.isEmpty()) {
            // Only one interface is created. It is bound to connectors.get(0), the first instance
            // getInstances returns.
            ConfigSection ifCS = v2cfg.newSectionFromTemplate("if", "Interface1");
            Map<String,Object> vals = new TreeMap<>();
            // The V1 listen address and port move into the new interface instance.
            vals.put("serverAddress", v1cfg.get("serverAddress"));
            vals.put("serverPort", v1cfg.getInt("serverPort"));
            vals.put("ldap", connectors.get(0).getInstanceID());
            ifCS.set(new ConfigValues(v2cfg, vals), new Messages());
        }

        // makeProperties serialises every section and instance. configVersion is then set from
        // CONFIG_VERSION, giving "2".
        Properties v2props = v2cfg.makeProperties();
        v2props.put("configVersion", Integer.toString(CONFIG_VERSION));
        return v2props;
    }

    /**
     * Compares the six connection settings of two V1 prefixes; "" means the unprefixed generic
     * LDAP keys. Port is compared numerically and the password exactly. Host, manager FDN, user id
     * attribute and search base ignore case, so hosts "DC01" and "dc01" count as equal. The &=
     * operator evaluates all six comparisons even after one fails.
     */
    private static boolean hasSameLDAPSettings(WSTrustConfigV1 v1cfg, String prefix1, String prefix2) {
        boolean ret = true;
        ret &= v1cfg.get(prefix1 + "ldapHost").equalsIgnoreCase(v1cfg.get(prefix2 + "ldapHost"));
        ret &= v1cfg.getInt(prefix1 + "ldapPort") == v1cfg.getInt(prefix2 + "ldapPort");
        ret &= v1cfg.get(prefix1 + "wstrustMgrFDN").equalsIgnoreCase(v1cfg.get(prefix2 + "wstrustMgrFDN"));
        ret &= v1cfg.get(prefix1 + "wstrustMgrPassword").equals(v1cfg.get(prefix2 + "wstrustMgrPassword"));
        ret &= v1cfg.get(prefix1 + "userIdAttribute").equalsIgnoreCase(v1cfg.get(prefix2 + "userIdAttribute"));
        ret &= v1cfg.get(prefix1 + "searchBase").equalsIgnoreCase(v1cfg.get(prefix2 + "searchBase"));
        return ret;
    }

    /**
     * Reads V1 keys under the given prefix and stores them under the unprefixed V2 names. For
     * example, with "edir_", edir_ldapHost becomes ldapHost.
     */
    private static void copyBasicLDAPParams(WSTrustConfigV1 v1cfg, String prefix, Map<String,Object> vals) {
        vals.put("ldapHost", v1cfg.get(prefix + "ldapHost"));
        int ldapPort = v1cfg.getInt(prefix + "ldapPort");
        vals.put("ldapPort", ldapPort);
        // Port 636 is taken as LDAPS and turns ldapSSL on. For 389 or any other port, ldapSSL is
        // not put, so the template default false stays.
        if (ldapPort == 636) {
            vals.put("ldapSSL", true);
        }
        vals.put("wstrustMgrFDN", v1cfg.get(prefix + "wstrustMgrFDN"));
        vals.put("wstrustMgrPassword", v1cfg.get(prefix + "wstrustMgrPassword"));
        vals.put("userIdAttribute", v1cfg.get(prefix + "userIdAttribute"));
        vals.put("searchBase", v1cfg.get(prefix + "searchBase"));
        vals.put("ldapConnectionPoolSize", v1cfg.getInt(prefix + "ldapConnectionPoolSize"));
    }

    /**
     * Copies raw string values for keys the V2 schema defines and leaves validation to the later
     * load.
     */
    private static void transferValidProperties(WSTrustConfigV2 config, Properties v1props, Properties props) {
        Set<Object> keys = v1props.keySet();
        for (Object key : keys) {
            // A null result means the V2 schema has no value with this key name.
            ConfigValue val = config.getValue((String)key);
            if (val != null) {
                props.put(key, v1props.get(key));
            } else {
                // Dropped keys are logged with an "upgrade: " prefix so what was left out can be
                // seen.
                log.info("upgrade: " + key);
            }
        }
    }
}

/*
 * Declares the default settings and validation rules for the WSTrust server configuration, as a
 * Config subclass whose constructor does all the work. The constructor opens six sections in order
 * (general, wstserver, ldap, edir, ad, uid) through newSection and reassigns the single local cs
 * to each one, so every add call lands in whichever section was opened most recently. Each option
 * is registered with a default value or none, then a chained setter adds its label, description,
 * secrecy, visibility or multi-value separator. Integer range checks are attached only to the
 * client-server section.
 */
package cz.drabevex.sso.config.ver;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.IntValueValidator;

/**
 * Holds no state or methods of its own beyond the constant; the option set is built when an
 * instance is constructed.
 */
public class WSTrustConfigV1 extends Config {

    /**
     * Default for connectionTimeout, in seconds. It is a static constant, so the default can be
     * read without building a config instance. It must stay within the 1 to 3600 range enforced by
     * the validator on that key.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 180;

    /**
     * The filePathProvider argument is not referenced in this body. Option order inside each
     * section follows the order of the add calls below.
     */
    public WSTrustConfigV1(FilePathProvider filePathProvider) {
        // The display title and the long description are passed separately from the section key
        // "general".
        ConfigSection cs = newSection("general", "General/Web interface", "General WSTrust server configuration and Web interface/API configuration.");

        // web interface
        cs.add("webAddress", "0.0.0.0").setLabel("Web address").setDescription("WSTrust web (HTTP) interface address.");
        // The HTTP and HTTPS ports of the web interface get no IntValueValidator in this
        // constructor, unlike serverPort and broadcastPort.
        cs.add("webPort", 8485).setLabel("Web port").setDescription("WSTrust web interface HTTP port.");
        cs.add("webHTTPMode", "enabled").setLabel("HTTP mode").setDescription("Web interface HTTP (plaintext) mode. Possible values: enabled (default), disabled, API (only JSON/XML API is accessible).");
        cs.add("httpsPort", 8486).setLabel("HTTPS port").setDescription("WSTrust web interface HTTPS port.");
        // Added without a default and marked secret; per its description it unlocks keys/ssl.p12.
        cs.add("httpsKeystorePassword").setLabel("HTTPS keystore password").setDescription("HTTPS key store password. Used to read HTTPS keys and certificates from the keys/ssl.p12 file.").setSecret();
        cs.add("appPath", "/");
        // The username has a default of "admin", but per its description authentication is only
        // enabled once webPassword is set.
        cs.add("webUsername", "admin").setLabel("Username").setDescription("Web interface username. Set webPassword to enable WSTrust web interface authentication.");
        cs.add("webPassword").setLabel("Password").setDescription("Web interface password.").setSecret();
        // Values are split on ',', yet distinguished names themselves contain commas, which is why
        // the example quotes each DN.
        cs.add("ssoWebAdmins").setLabel("Admins (SSO)").setOptional().setMultivalue().setSeparator(',').setValueLabel("User ID").
                setValueDescription("Admin user ID - e.g  <strong>cn=admin,o=org</strong> or <strong>cn=Administrator,cn=Users,dc=dom,dc=local</strong>").
                setDescription("List of user IDs allowed to access the WSTrust web interface." +
                        "</br><br/>example: <strong>ssoWebAdmins</strong>= \"cn=admin,o=org\",\"cn=Administrator,cn=Users,dc=dom,dc=local\"");
        cs.add("wstrustKeystorePassword").setLabel("WSTrust keystore password").setDescription("WSTrust key store password. Used to read signing and encryption keys from the keys/wstrust.p12 file.").setSecret();
        // The first of several options flagged with setHidden; everything from here to
        // unsecureConfigAccess in this section is hidden.
        cs.add("showHiddenOptions", false).setHidden();
        // This multi-value option sets its separator through setMultiValueSeparator, while the
        // other multi-value options in this file use setSeparator.
        cs.add("natExceptions").setHidden().setMultivalue().setMultiValueSeparator(',').setLabel("NAT Exceptions").setDescription("Allow connection from these IP addresses even if the client is behind NAT.").
                setValueLabel("allowed client IP address").setValueDescription("IP address of wstrust client allowed to connect from behind NAT (it's the NAT interface IP, not the station IP) -  for testing only.");
        cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
        cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
        // Together with statsStepSeconds this fixes the stats window: 48 steps of 3600 seconds
        // cover 172800 seconds, that is 48 hours.
        cs.add("statsStepCount", 48).setHidden().setDescription("How many time slots (steps) are stored in stats database. If you change this, stop WSTrust, delete files in stats folder, start WSTrust.");
        // Changing the slot size alters the time the same step count covers, for example 48 steps
        // of 1800 seconds give 24 hours.
        cs.add("statsStepSeconds", 3_600).setHidden().setDescription("Stats time slot size (in seconds) - default is 3600 = 1 hour.");
        cs.add("statsAutoSaveFreqSeconds", 600).setHidden().setDescription("How often stats are saved to disk (in seconds).");
        // The three mock flags default to false and are hidden.
        cs.add("mock", false).setHidden().setDescription("Use mock implementation of WSTrust module - for testing only - don't enable!");
        cs.add("mockUsers", false).setHidden().setDescription("Return list of users even if no user is authenticated - for testing and DEMO purpose - don't enable!");
        cs.add("mockAuth", false).setHidden().setDescription("Allow special WSTrust client to fake it's IP address - it's for testing only - don't enable!");
        cs.add("cmd", false).setHidden();
        // Defaults to false; the description ties it to config-file access from the web interface
        // when no password is set.
        cs.add("unsecureConfigAccess", false).setHidden().setDescription("Allow access to configuration file from web interface even if not secured by password.");

        // server options
        cs = newSection("wstserver", "Client-server communication", "WSTrust client-server configuration.");
        // Opens the client-server section; cs now points to "wstserver", so these keys and the
        // validators below belong there.
        cs.add("serverAddress", "0.0.0.0").setLabel("Server address").setDescription("IP address/hostname on which WStrust server will listen for incoming client connections.");
        cs.add("serverPort", 9011).setLabel("Server port").setDescription("TCP port on which WStrust server will listen for incoming client connections.");
        // Uses the shared constant so the declared default and DEFAULT_CONNECTION_TIMEOUT stay
        // equal.
        cs.add("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT).setLabel("ClientConnection timeout").setDescription(
                "Client connection timeout in seconds. " +
                "Client connections with no communication for specified timeout are closed by WSTrust server. " +
                "Client periodically (keepaliveInterval parameter in wstclient.cfg) sends keep-alive commands to prevent this.");
        // No default; entries are host:port pairs split on ',', as in the example with port 9011.
        cs.add("broadcastTargets").setLabel("Broadcast networks").setMultivalue().setSeparator(',')
                .setDescription("List of TCP broadcast addresses for sending reconnect request after the WSTrust server startup." +
                        "<br/><br/>example: <strong>broadcastTargets</strong>=172.22.255.255:9011,192.168.5.255:9011,192.168.11.255:9011")
                .setValueDescription("TCP broadcast addresses for sending reconnect request after the WSTrust server startup.").setValueLabel("Broadcast network address");
        cs.add("broadcastPort", 9011).setLabel("Broadcast port");
        // With the defaults, each broadcast goes out 3 times, 50 ms apart.
        cs.add("broadcastRepeatCount", 3).setLabel("Broadcast repeat");
        cs.add("broadcastRepeatDelayMS", 50).setLabel("Broadcast delay");

        // Validators refer to keys by string name, so renaming an option means updating the
        // matching validator string as well.
        cs.addValidator(new IntValueValidator("connectionTimeout", 1, 3600));
        cs.addValidator(new IntValueValidator("serverPort", 1, 65535));
        cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
        cs.addValidator(new IntValueValidator("broadcastRepeatCount", 1, 100));
        // The delay may be 0, while the repeat count must be at least 1; the widest accepted
        // combination is 100 repeats at 120000 ms.
        cs.addValidator(new IntValueValidator("broadcastRepeatDelayMS", 0, 120_000));

        // No default; names are split on ',' and the special x-memberOf entry is listed in the
        // description.
        cs.add("optionalAPIAttributes").setLabel("Optional API attributes").setMultivalue().setSeparator(',').setValueLabel("LDAP attribute").
                setValueDescription("Name of the LDAP attribute that can be retrieved using WSTrust API. <br/>" +
                        "Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user.").
                setDescription("List of LDAP attributes that can be retrieved using userByIP?attributes=attr1,attr2,attrN  SSO API query." +
                        "<br/>Special attribute x-memberOf is supported, which allows to retrieve list of LDAP groups for authenticated user." +
                        "<br/><br/>example: <strong>optionalAPIAttributes</strong>=mail,x-memberOf,cn");
        // Defaults to an empty string. Per the description, each character is a flag and case
        // matters, so "BHD" enables the UID login dialog on browser detect and UID login history,
        // and disables the Exit menu entry.
        cs.add("clientOptions", "").setLabel("Client options").setDescription(" Client options are sent to WSTrust client when connection is established. " +
                        "<br/><pre> c ... enable LDAP login dialog on client connect\n" +
                        " b ... enable LDAP login dialog on browser detect\n" +
                        " C ... enable UID login dialog on client connect\n" +
                        " B ... enable UID login dialog on browser detect\n" +
                        " H ... enable UID login history\n" +
                        " D ... disable Exit menu entry\n" +
                        " I ... disable Disconnect menu entry\n" +
                        " </pre> example: <strong>clientOptions</strong>=BHD");
        // Per its description, with the default connectionTimeout of 180 this would send a NOOP
        // every 90 seconds.
        cs.add("pingAllClients", false).setHidden().setDescription("Send NOOP packet to each connection every connectionTimeout/2 seconds.");

        // Opens the LDAP section; its keys have no prefix, while the same roles in the later
        // sections carry edir_, ad_ or uid_ prefixes.
        cs = newSection("ldap", "LDAP", "LDAP authentication");
        cs.add("enableLDAPAuth", false).setLabel("Enabled").setDescription("Set to true (checked) to enable LDAP authentication method.");
        cs.add("ldapHost", "localhost").setLabel("LDAP server").setDescription("LDAP server used for LDAP authentication method.");
        cs.add("ldapPort", 636).setLabel("LDAP port");
        // Both setRequired and setOptional are called on the manager account and its password, in
        // that order.
        cs.add("wstrustMgrFDN").setRequired().setLabel("WSTrust mgr account").setOptional();
        cs.add("wstrustMgrPassword").setRequired().setLabel("WSTrust mgr password").setOptional().setSecret();
        cs.add("userIdAttribute", "cn").setLabel("LDAP user id attribute").setDescription("LDAP attribute used by LDAP authentication for user lookup.");
        cs.add("searchBase", "").setLabel("LDAP search base").setDescription("LDAP container used as a search base for LDAP authentication user lookup. When search base is not set, search starts at the root of LDAP tree.");
        // Pool size defaults to 0 here and in each of the later authentication sections.
        cs.add("ldapConnectionPoolSize",0).setLabel("LDAP pool size").setDescription("Number of LDAP connections WSTrust will keep alive to improve performance of LDAP requests.");

        // Opens the eDirectory section, which stays current until the Active Directory section is
        // opened, so the token and tree options below are also registered under "edir".
        cs = newSection("edir", "eDirectory", "eDirectory authentication");
        cs.add("enableEDirAuth", false).setLabel("Enabled").setDescription("Set to true (checked) to enable eDirectory authentication method.");
        cs.add("edir_ldapHost", "localhost").setLabel("LDAP server").setOptional().setDescription("LDAP server used for eDirectory authentication method (for user attribute retrieval).");
        cs.add("edir_ldapPort", 636).setLabel("LDAP port").setOptional();
        cs.add("edir_wstrustMgrFDN").setLabel("WSTrust mgr account").setOptional();
        cs.add("edir_wstrustMgrPassword").setLabel("WSTrust mgr password").setOptional().setSecret();
        cs.add("edir_userIdAttribute", "cn").setLabel("LDAP user id attribute").setDescription("LDAP attribute used by eDirectory authentication for user lookup.");
        cs.add("edir_searchBase", "").setLabel("eDirectory search base").setDescription("eDirectory LDAP container used as a search base for group membership lookup.  When search base is not set, search starts at the root of LDAP tree ([root]). " +
                "<br/><br/>example: <strong>edir_searchBase</strong>= o=org");
        cs.add("edir_ldapConnectionPoolSize",0).setLabel("LDAP pool size").setDescription("Number of LDAP connections WSTrust will keep alive to improve performance of LDAP requests.");

        // generic auth options
        cs.add("maxTokenAge", 360).setLabel("Max token age").setDescription("Maximum age in seconds for authentication token. Tokens are automatically deleted after this time.");
        // Per the two descriptions, with the defaults a token 100 seconds old has 260 seconds
        // left, above 180, and can be reused, while at 200 seconds only 160 remain and it cannot.
        cs.add("minTokenValidity", 180).setLabel("Min token validity").setDescription("Token with remaining lifetime (seconds) higher than this value can be reused for client authentication.");

        // Hidden and optional, with no default or label.
        cs.add("allowedTreeName").setOptional().setHidden();

        // Defaults to false. Its description says it only works once the tdpWSTrustNetworkAddress
        // attribute is mapped to networkAddress.
        cs.add("enableNetworkAddressUpdate", false).setLabel("Network address update").setDescription("Enables updating of networkAddress LDAP attribute for authenticated clients (when set to true)." +
                "<br/><br/>WSTrust provides it's own user object attribute 'tdpWSTrustNetworkAddress' which you should map (in iManager) to LDAP attribute name 'networkAddress'. " +
                "Don't use this option without the mapping, it will not work as intended - see documentation for more details. ");

        // Opens the Active Directory section; the options from here to the next newSection belong
        // to "ad".
        cs = newSection("ad", "Active Directory", "Active Directory authentication");
        cs.add("enableADAuth", false).setLabel("Enabled").setDescription("Set to true (checked) to enable Active Directory authentication method.");
        // Entries are split on ','. Per the description, leaving the list unset allows every
        // domain, while any listed domain restricts authentication to the list.
        cs.add("allowedDomains").setLabel("Allowed Domains").setOptional().setMultivalue().setValueDescription("Allowed AD domain name list.").setValueLabel("Domain").setSeparator(',')
                .setDescription("List of full Active Directory domain names (e.g. YOURDOMAIN.local or yourcompany.com) that are allowed to authenticate. Clients authenticating from domains not listed here are rejected. If not set, then  authentication from all domains is allowed.");
        cs.add("ad_ldapHost", "localhost").setLabel("LDAP server").setOptional().setDescription("LDAP server used for Active Directory authentication method (for user attribute retrieval).");
        cs.add("ad_ldapPort", 636).setLabel("LDAP port").setOptional();
        cs.add("ad_wstrustMgrFDN").setLabel("WSTrust mgr account").setOptional();
        cs.add("ad_wstrustMgrPassword").setLabel("WSTrust mgr password").setOptional().setSecret();
        cs.add("ad_userIdAttribute", "cn").setLabel("LDAP user id attribute").setDescription("LDAP attribute used by Active Directory authentication for user lookup.");
        cs.add("ad_searchBase", "").setLabel("AD search base").setDescription("Active Directory LDAP container used as a search base fo r group membership lookup.  When search base is not set, search starts at the root of LDAP tree. " +
                "<br/><br/>example: <strong>ad_searchBase</strong>= cn=Users,dc=dom,dc=local");
        cs.add("ad_ldapConnectionPoolSize",0).setLabel("LDAP pool size").setDescription("Number of LDAP connections WSTrust will keep alive to improve performance of Active Directory LDAP requests.");

        // Opens the last section; the add calls from here to the end of the constructor go to
        // "uid".
        cs = newSection("uid", "UID", "UID authentication");
        cs.add("enableUIDAuth", false).setLabel("Enabled").setDescription("Set to true (checked) to enable UID authentication method.");
        cs.add("uid_ldapHost", "localhost").setLabel("LDAP server").setOptional().setDescription("LDAP server used for UID authentication method (for user attribute retrieval).");
        cs.add("uid_ldapPort", 636).setLabel("LDAP port").setOptional();
        cs.add("uid_wstrustMgrFDN").setLabel("WSTrust mgr account").setOptional();
        cs.add("uid_wstrustMgrPassword").setLabel("WSTrust mgr password").setOptional().setSecret();
        cs.add("uid_searchBase", "").setLabel("UID search base").setDescription("LDAP container used as a search base UID user queries and for group membership lookup.  When search base is not set, search starts at the root of LDAP tree. " +
                "<br/><br/>example: <strong>uid_searchBase</strong>= o=org");
        // Unlike the other sections, which default their user id attribute to "cn", UID
        // authentication defaults to "uid".
        cs.add("uid_userIdAttribute", "uid").setLabel("UID auth attribute").setDescription("LDAP attribute used by UID authentication for user lookup.");
        cs.add("uid_ldapConnectionPoolSize", 0).setLabel("LDAP pool size").setDescription("Number of LDAP connections WSTrust will keep alive to improve performance of LDAP requests.");

    }

}

/*
 * Configures an eDirectory tree over LDAP for single sign-on. It logs in with admin credentials
 * taken from a key/value map, checks that the search and base containers exist, creates or resets
 * a manager user, adds attribute and auxiliary class definitions to the schema, and writes ACL
 * values on the search base that grant the manager rights. Public entry points either run the
 * whole sequence (configureEDirectory) or one step for a wizard; each opens its own connection
 * through connect and closes it through disconnect. Checking helpers compare the live schema and
 * ACL values with what the setup steps write. Most problems become errors, keyed by configuration
 * field, in a Messages collector rather than exceptions.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPObjectClassSchema;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPSyntaxString;
import cz.drabevex.libs.util.Get;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utilities for integration with eDirectory
 */
public final class EDIRUtils {

    /**
     * Syntax OIDs are compared with the syntax type parsed from a schema entry, so they must match
     * the server's form exactly, as plain dotted strings.
     */
    private static final String CE_STRING_SYNTAX_OID = "1.3.6.1.4.1.1466.115.121.1.26"; //case exact string
    private static final String CI_STRING_SYNTAX_OID = "1.3.6.1.4.1.1466.115.121.1.15"; //case ignore string
    private static final Logger log = LoggerFactory.getLogger(EDIRUtils.class);
    private static final String NETWORK_ADDRESS_SYNTAX_OID = "2.16.840.1.113719.1.1.5.1.12"; //network address

    /**
     * Schema description strings that addAuthExtensions writes verbatim to attributeTypes or
     * objectClasses on the schema entry, so their NAME values must match the names that the
     * lookups in this class use.
     */
    private static final String EDIR_USER_SCHEMA
            = "( 2.5.6.6.6.1.241 NAME 'tdpSSOUser' MAY ( tdpSSOToken $ tdpSSONetworkAddress ) AUXILIARY )";

    private static final String EDIR_NETADDR_SCHEMA
            = "( 2.5.6.6.7.1.122 NAME 'tdpSSONetworkAddress' DESC 'network address' SYNTAX "
            + NETWORK_ADDRESS_SYNTAX_OID + " )";
    private static final String EDIR_TOKEN_SCHEMA
            = "( 2.5.6.6.7.1.123 NAME 'tdpSSOToken' DESC 'auth challenge tokens' SYNTAX " + CE_STRING_SYNTAX_OID + " )";
    
    /**
     * Definitions for the hardware token extension, written only by addHWTokenExtensions, which
     * runs when needsHWTokenExtensions is true.
     */
    private static final String EDIR_TOKENUSER_SCHEMA
            = "( 1.3.6.1.4.1.46993.1.4.1 NAME 'tdpSSOTokenUser' DESC 'Auxiliary class to store TDP SSO token attributes' MAY ( tdpSSOTokenPerm $ tdpSSOTokenTemp ) AUXILIARY )";
    private static final String EDIR_TOKENSPERM_SCHEMA
            = "( 1.3.6.1.4.1.46993.1.3.1 NAME 'tdpSSOTokenPerm' DESC 'KeyShield SSO permanent token ids' SYNTAX " + CI_STRING_SYNTAX_OID + " )";
    private static final String EDIR_TOKENSTEMP_SCHEMA
            = "( 1.3.6.1.4.1.46993.1.3.2 NAME 'tdpSSOTokenTemp' DESC 'KeyShield SSO temporary token ids' SYNTAX " + CI_STRING_SYNTAX_OID + " )";

    private static final String MGR_PASSWORD_REPEAT_KEY = "edir_mgrPasswordRepeat";
    private static final String MGR_PASSWORD_KEY = "edir_mgrPassword";
    /**
     * Pattern string handed unchanged to PasswordGenerator to build the generated manager
     * password; its meaning is defined by that generator, not here.
     */
    private static final String MGR_PASSWORD_PATTERN = "llsddulsddulsddulsdd\\ ulsddulsddulsddulsddul";

    /**
     * Each key both reads a value from the input map and tags error messages, so the UI can attach
     * an error to the field that caused it.
     */
    private static final String HOST_KEY = "edir_ldapHost";
    private static final String PORT_KEY = "edir_ldapPort";
    private static final String USERNAME_KEY = "edir_username";
    private static final String PASSWORD_KEY = "edir_password";
    private static final String SEARCHBASE_KEY = "edir_searchBase";
    private static final String WSTRUSTBASE_KEY = "edir_wstrustBase";
    private static final String MGR_USER_KEY = "edir_mgrUser";
    private static final String SSL_KEY = "edir_ldapSSL";

    private EDIRUtils() {
    }

    /**
     * create keyshield manager user, grant its access rights and extend schema
     * if needed. Accept eDirectory connection parameters as keys/values and generate
     * auth server configuration, if successful.
     */
    public static Map<String, Object> configureEDirectory(Map<String, Object> values, Messages msg) {
        // Stays null unless every step succeeds, so callers can treat null as "configuration not
        // produced".
        Map<String, Object> result = null;
        LDAPConnection conn = null;

        try {

            String searchBase = Get.string(values, SEARCHBASE_KEY);
            String wstrustBase = Get.nonEmptyString(values, WSTRUSTBASE_KEY);
            // Reading the password before connecting lets a password mismatch abort the run
            // without touching the directory.
            String managerPassword = getManagerPassword(values, msg);
            // The manager DN is built from wstrustBase unless the override flag supplies it
            // directly; see getManagerDN.
            String managerDN = getManagerDN(values, wstrustBase); //wst user container)
            String networkAddressAttribute = Get.string(values, "networkAddressAttribute");
            String tokenAttribute = Get.string(values, "tokenAttribute");
            // Plain casts rather than Get helpers, so these two optional values may be absent or
            // null and simply stay null.
            String hwTokenIDAttribute = (String) values.get("hwTokenIDAttribute");
            String hwTokenTempIDAttribute = (String) values.get("hwTokenTempIDAttribute");

            //check if searchbase is formatted as tree root
            if (isTreeRoot(searchBase)) {
                // An empty DN is the form later passed to getNormalizedDN, which turns it into the
                // t=treeName form when it is used as a container.
                searchBase = "";
            }

            if (managerPassword == null) {
                // Returning here, before the inner try, means no connection was ever opened, so
                // nothing has to be closed. The mismatch error is already in msg.
                return null;
            }

            try {
                // connect reports its own errors to msg and returns null on failure, which skips
                // every step below.
                conn = connect(values, msg);

                if (conn != null) {

                    // Combining with &= instead of returning early lets every step run, so one
                    // pass collects all errors for the user.
                    boolean ret = true;

                    log.debug("eDirectory Configuration: checking search base object existence...");
                    //check searchBase
                    ret &= checkLDAPObject(conn, searchBase, SEARCHBASE_KEY, msg);

                    log.debug("eDirectory Configuration: checking keyshield base object existence...");
                    //check wstrust base
                    ret &= checkLDAPObject(conn,
                            wstrustBase,
                            WSTRUSTBASE_KEY, msg);

                    log.debug("eDirectory Configuration: creating manager user...");
                    //manager user & login
                    ret &= createUser(conn,
                            LDAP.parseUsernameFromDN(managerDN),
                            "kshieldmgr",
                            managerDN,
                            managerPassword, msg);

                    //create schema extensions
                    log.debug("eDirectory Configuration: extending eDirectory schema...");
                    // Schema extension comes after the manager user is created and before rights
                    // are granted, because the ACL values name attributes such as tdpSSOToken that
                    // must exist in the schema.
                    ret &= extendEDirSchema(conn, msg,
                            needsHWTokenExtensions(hwTokenIDAttribute, hwTokenTempIDAttribute));

                    //manager rights to search base
                    log.debug("eDirectory Configuration: granting rights for " + managerDN + " to "
                            + searchBase
                            + " (attributes: " + tokenAttribute + "," + networkAddressAttribute
                            + "," + hwTokenIDAttribute + "," + hwTokenTempIDAttribute + ")...");
                    ret &= grantAccessRights(conn,
                            searchBase,
                            managerDN,
                            networkAddressAttribute,
                            tokenAttribute,
                            hwTokenIDAttribute,
                            hwTokenTempIDAttribute,
                            msg);

                    // The result mirrors the auth server configuration: a one-element ldapServers
                    // list (host, port as a string, ssl flag), the manager DN and password, and
                    // the possibly emptied searchBase.
                    if (ret) {
                        log.debug("eDirectory Configuration: success");
                        result = new TreeMap<>();
                        TreeMap<String, Object> server = new TreeMap<>();
                        server.put("host", conn.getHost());
                        server.put("port", Integer.toString(conn.getPort()));
                        server.put("ssl", Get.bool(values, SSL_KEY));
                        ArrayList<Map<String, Object>> servers = new ArrayList<>(1);
                        servers.add(server);
                        result.put("ldapServers", servers);

                        result.put("mgrUser", managerDN);
                        result.put("mgrPassword", managerPassword);
                        result.put("searchBase", searchBase);
                    } else {
                        log.debug("eDirectory Configuration: failed");
                    }
                }

            } finally {
                // Runs on both success and exception paths, so the admin connection is always
                // released once connect returned one.
                disconnect(conn);
            }

        } catch (ConfigValueFormatException e) {
            // The three catches turn config and LDAP failures into messages; result is still null
            // at this point, so the method returns null.
            msg.addError(e.getKey(), "Invalid value format!");
        } catch (ConfigValueMissingException e) {
            msg.addError(e.getKey(), "Missing value!");
        } catch (LDAPException e) {
            log.error("Error creating eDirectory objects: " + LDAP.errorMessage(e), e);
            msg.addError(LDAP.errorMessage(e))
                    .addKey(HOST_KEY)
                    .addKey(PORT_KEY)
                    .addKey(USERNAME_KEY)
                    .addKey(PASSWORD_KEY);
        }

        return result;
    }

    /**
     * If root of tree specified, we need to retrieve it's name from ldap
     */
    private static boolean isTreeRoot(String dn) {
        // Accepts three spellings for the tree root: empty, "root" and "[root]", the last two
        // compared case-insensitively. Any other DN, including null, is not treated as root.
        return "".equals(dn)
                || "root".equalsIgnoreCase(dn)
                || "[root]".equalsIgnoreCase(dn);
    }

    /**
     * check if eDirectory has KeyShield SSO schema extensions
     */
    public static boolean checkEDirSchema(String connectorID,
            LDAPConnection conn,
            String auxiliaryClassName,
            String networkAddressAttribute,
            String tokenAttribute,
            String permTokenAttribute,
            String tempTokenAttribute,
            String tokenAuxiliaryClassName,
            Messages msgs) throws LDAPException {

        // Reports every problem it finds to msgs instead of stopping at the first one; the return
        // value is true only when no check failed. A non-null connectorID keys errors to
        // "connector/ID" instead of to individual fields.
        boolean ret = true;
        LDAPSchema schema = conn.fetchSchema(conn.getSchemaDN());
        LDAPAttributeSchema tokenSchema = null;

        LDAPAttributeSchema netAddrSchema = null;
        LDAPObjectClassSchema userSchema = null;

        if (auxiliaryClassName != null && !auxiliaryClassName.isEmpty()) {
            // An empty or null auxiliary class name leaves userSchema null, which only matters in
            // the default-name branch below.
            userSchema = schema.getObjectClassSchema(auxiliaryClassName);
        }
        netAddrSchema = schema.getAttributeSchema(networkAddressAttribute);
        tokenSchema = schema.getAttributeSchema(tokenAttribute);

        boolean installAuthSchema = false;
        boolean installTokenSchema = false;

        // The default names (tdpSSOUser, tdpSSONetworkAddress, tdpSSOToken) are installed by this
        // class, so a missing one only means the schema must be extended and is not a syntax
        // error.
        if ("tdpSSOUser".equals(auxiliaryClassName)
                && "tdpSSONetworkAddress".equals(networkAddressAttribute)
                && "tdpSSOToken".equals(tokenAttribute)) {
            if (tokenSchema == null || netAddrSchema == null || userSchema == null) {
                if (log.isDebugEnabled()) {
                    log.debug("eDirectory schema not extended!");
                }
                installAuthSchema = true;
            }

        } else { //custom schema user 
            // Custom attributes are validated instead: a missing attribute yields a null schema
            // and a null syntax, which fails the string-syntax test.
            LDAPSyntaxString tokenSyntax = getSyntax(tokenSchema);
            LDAPSyntaxString netAddrSyntax = getSyntax(netAddrSchema);

            if (!isStringSyntax(tokenSyntax)) {
                if (connectorID != null) {
                    msgs.addError("connector/" + connectorID,
                            "Attribute used for auth token should have a multi-valued string "
                            + "syntax! address should have network address syntax! Please check "
                            + "connector configuration.");
                } else {
                    msgs.addError("tokenAttribute",
                            "Should be a multi-valued string attribute!");
                }
                ret = false;

            } else if (tokenSyntax.getMaxLen() < AuthToken.MAX_TOKEN_LEN) {
                if (connectorID != null) {
                    msgs.addError("connector/" + connectorID,
                            "Attribute used for auth token should have maximum value "
                            + "length of at least 52! Please check connector "
                            + "configuration.");
                } else {
                    msgs.addError("tokenAttribute", "Insufficient maximum value length! (min = 52)");
                }
                ret = false;

            } else if (tokenSchema.isSingleValued()) {
                if (connectorID != null) {
                    msgs.addError("connector/" + connectorID,
                            "Attribute used for auth token should be multi-valued! Please check "
                            + "connector configuration.");
                } else {
                    msgs.addError("tokenAttribute", "Attribute is not multi-valued!");
                }
                ret = false;
            }

            // The network address attribute must use exactly the network address syntax OID; a
            // missing attribute also fails here because its syntax is null.
            if (netAddrSyntax == null || !NETWORK_ADDRESS_SYNTAX_OID.equals(netAddrSyntax.getType())) {
                if (connectorID != null) {
                    msgs.addError("connector/" + connectorID,
                            "Attribute used for network address should have network address syntax!"
                            + " Please check connector configuration.");
                } else {
                    msgs.addError("networkAddressAttribute",
                            "Should be an attribute with network address syntax!");
                }
                ret = false;
            }
        }

        //check hwtoken extensions
        if (needsHWTokenExtensions(permTokenAttribute, tempTokenAttribute)) {
            // When either hardware token attribute uses a default name, the default attribute
            // definitions and the given token auxiliary class must all be present, or the token
            // schema is marked for installation.
            LDAPAttributeSchema permTokenSchema = schema.getAttributeSchema("tdpSSOTokenPerm");
            LDAPAttributeSchema tempTokenSchema = schema.getAttributeSchema("tdpSSOTokenTemp");
            LDAPObjectClassSchema tokenUserSchema = schema.getObjectClassSchema(tokenAuxiliaryClassName);

            if (permTokenSchema == null || tempTokenSchema == null || tokenUserSchema == null) {
                installTokenSchema = true;
                if (log.isDebugEnabled()) {
                    log.debug("eDirectory HWToken schema not extended!");
                }
            }
        }

        // These lookups use the configured names, which may be null or blank; the blank check
        // below keeps an absent optional attribute from being reported.
        LDAPAttributeSchema permTokenSchema = schema.getAttributeSchema(permTokenAttribute);
        LDAPAttributeSchema tempTokenSchema = schema.getAttributeSchema(tempTokenAttribute);

        LDAPSyntaxString permTokenSyntax = getSyntax(permTokenSchema);
        LDAPSyntaxString tempTokenSyntax = getSyntax(tempTokenSchema);

        if (StringUtils.isNotBlank(permTokenAttribute)
                && !isStringSyntax(permTokenSyntax)) {

            if (connectorID != null) {
                msgs.addError("connector/" + connectorID,
                        "Attribute used for permanent tokens id's should have a string syntax! Please check "
                        + "connector configuration.");
            } else {
                msgs.addError("hwTokenIDAttribute", "Should be a string attribute!");
            }
            ret = false;
        }

        if (StringUtils.isNotBlank(tempTokenAttribute)
                && !isStringSyntax(tempTokenSyntax)) {

            if (connectorID != null) {
                msgs.addError("connector/" + connectorID,
                        "Attribute used for temporary tokens id's should have a string syntax! Please check "
                        + "connector configuration.");
            } else {
                msgs.addError("hwTokenTempIDAttribute", "Should be a string attribute!");
            }
            ret = false;
        }

        // Chooses one message key by which extensions are missing, e.g. both flags true gives
        // "schema_both" with subject "authentication and HWToken/2FA"; only auth gives
        // "schema_auth"; only token gives "schema_token".
        if (installAuthSchema || installTokenSchema) {

            String key = "schema";
            String subject = "";
            if (installAuthSchema) {
                if (installTokenSchema) {
                    key = "schema_both";
                    subject = "authentication and HWToken/2FA";
                } else {
                    key = "schema_auth";
                    subject = "authentication";
                }
            } else {
                key = "schema_token";
                subject = "HWToken/2FA";
            }

            if (connectorID != null) {
                msgs.addError("connector/" + connectorID,
                        "eDirectory schema for connector '" + connectorID + "' "
                        + "doesn't contain required schema extensions (" + subject + ")! "
                        + "Schema extension will be applied when you save Connector configuration "
                        + "with eDirectory authentication method enabled.");
            } else {
                msgs.addError(key,
                        "LDAP schema doesn't contain required "
                        + "schema extensions (" + subject + ")!");
            }

            ret = false;

        }

        return ret;
    }

    /**
     * is syntax one of string syntaxes
     */
    private static boolean isStringSyntax(LDAPSyntaxString syntax) {
        // Accepts only the case exact and case ignore string syntaxes; any other syntax, or null,
        // is rejected.
        return syntax != null
                && (syntax.getType().equals(CE_STRING_SYNTAX_OID)
                || syntax.getType().equals(CI_STRING_SYNTAX_OID));
    }

    /**
     * take from config if overridden, otherwise generate
     */
    private static String getManagerDN(Map<String, Object> values, String baseContainer) throws
            ConfigValueMissingException, ConfigValueFormatException {

        // The same override flag controls both the manager DN and the password, so a user who
        // overrides one must supply both.
        boolean passwordOverride = Get.bool(values, "edir_mgrPasswordOverride");
        String managerDN;

        if (passwordOverride) {
            managerDN = Get.nonEmptyString(values, MGR_USER_KEY);
        } else {
            // For example, baseContainer "ou=sso,o=org" gives "cn=kshieldmgr,ou=sso,o=org".
            managerDN = "cn=kshieldmgr," + baseContainer;
        }

        return managerDN;
    }

    /**
     * take from config if overridden, otherwise generate
     */
    private static String getManagerPassword(Map<String, Object> values, Messages msg) throws ConfigValueMissingException,
            ConfigValueFormatException {

        boolean passwordOverride = Get.bool(values, "edir_mgrPasswordOverride");
        String password;

        if (passwordOverride) {
            password = Get.nonEmptyString(values, MGR_PASSWORD_KEY);
            // Get.string, not nonEmptyString, so an empty repeat field is a mismatch error rather
            // than a missing-value error.
            String passwordRepeat = Get.string(values, MGR_PASSWORD_REPEAT_KEY);

            if (!passwordRepeat.equals(password)) {
                msg.addError("m:cfg.err.passmatch").addKey(MGR_PASSWORD_KEY).addKey(MGR_PASSWORD_REPEAT_KEY);
                // Null is the signal configureEDirectory checks to stop before connecting.
                password = null;
            }
        } else {
            // With no override, a new random password is generated on every call, so each full
            // configuration run resets the manager password.
            password = PasswordGenerator.getRandomPassword(MGR_PASSWORD_PATTERN);
        }

        return password;
    }

    /**
     * Makes sure an entry exists at fdn with the given password: an existing entry only has its
     * userPassword replaced, and a missing one is created as an inetOrgPerson with the given cn
     * and sn. Returns false after adding an error.
     */
    private static boolean createUser(LDAPConnection conn, String cn,
            String sn, String fdn, String password, Messages msg) {

        boolean ret = false;
        LDAPEntry user;

        try {
            // Any read failure, not only "no such object", is treated as a missing user, so the
            // add below then reports the real error.
            user = conn.read(fdn);
        } catch (LDAPException e) {
            user = null;
        }

        if (user != null) {
            //update password
            LDAPModification mod = new LDAPModification(LDAPModification.REPLACE,
                    new LDAPAttribute("userPassword", password));
            try {
                conn.modify(fdn, mod);
                ret = true;
            } catch (LDAPException e) {
                msg.addError("Failed to reset password for '" + fdn + "' - " + LDAP.errorMessage(e));
            }
        } else {
            user = new LDAPEntry(fdn);

            try {
                LDAPAttributeSet attributeSet = user.getAttributeSet();
                attributeSet.add(new LDAPAttribute("objectclass", new String[]{"inetOrgPerson",
                                "top",
                                "organizationalPerson",
                                "person"}));
                attributeSet.add(new LDAPAttribute("cn", cn));
                attributeSet.add(new LDAPAttribute("sn", sn));
                attributeSet.add(new LDAPAttribute("userPassword", password));

                conn.add(user);
                ret = true;
            } catch (LDAPException e) {
                msg.addError("Failed to create user '" + fdn + "' - " + LDAP.errorMessage(e));
            }
        }

        return ret;
    }

    /**
     * Existence check only: a successful read of fdn is enough. The LDAP error text is filed under
     * msgKey so the UI marks the field that named the missing object.
     */
    private static boolean checkLDAPObject(LDAPConnection conn, String fdn, String msgKey, Messages msg) {
        boolean ret = false;
        try {
            conn.read(fdn);
            ret = true;
        } catch (LDAPException e) {
            msg.addError(msgKey, LDAP.errorMessage(e));
        }
        return ret;
    }

    /**
     * Perform configuration test - eDirectory login. Return null in case of
     * error.
     */
    public static LDAPConnection connect(Map<String, Object> values, Messages msg) {
        LDAPConnection conn = null;

        try {
            String username = Get.nonEmptyString(values, USERNAME_KEY);
            String password = Get.nonEmptyString(values, PASSWORD_KEY);

            String ldapHost = Get.nonEmptyString(values, HOST_KEY);
            boolean ssl = Get.bool(values, SSL_KEY);

            //port, check valid range
            int ldapPort = Get.integer(values, PORT_KEY);

            // The range is checked here because Get.integer only ensures the value parses as an
            // int.
            if (ldapPort < 1 || ldapPort > 65535) {
                msg.addError(PORT_KEY, "Value must be in range 1 - 65535");
            } else {
                // Opens the connection and authenticates as the admin; a failure surfaces as an
                // LDAPException handled below.
                conn = LDAP.connect(ldapHost, ldapPort, ssl, username, password);
            }

        } catch (ConfigValueFormatException e) {
            msg.addError(e.getKey(), "Invalid value format!");
        } catch (ConfigValueMissingException e) {
            msg.addError(e.getKey(), "Missing value!");
        } catch (LDAPException e) {
            // Maps the LDAP result code to the fields most likely at fault: connection errors to
            // host and port, bad credentials to username and password, anything else to all four.
            switch (e.getResultCode()) {

                case LDAPException.CONNECT_ERROR:
                    msg.addError(LDAP.errorMessage(e))
                            .addKey(HOST_KEY)
                            .addKey(PORT_KEY);
                    break;

                case LDAPException.INVALID_CREDENTIALS:
                    msg.addError(LDAP.errorMessage(e))
                            .addKey(USERNAME_KEY)
                            .addKey(PASSWORD_KEY);
                    break;
                default:
                    msg.addError(LDAP.errorMessage(e))
                            .addKey(HOST_KEY)
                            .addKey(PORT_KEY)
                            .addKey(USERNAME_KEY)
                            .addKey(PASSWORD_KEY);
                    break;
            }

        }

        return conn;
    }

    /**
     * Reads the two optional attribute names straight from the map, so absent keys count as null.
     */
    public static boolean needsHWTokenExtensions(Map<String, Object> values) {
        return needsHWTokenExtensions(
                (String) values.get("hwTokenIDAttribute"),
                (String) values.get("hwTokenTempIDAttribute"));
    }

    public static boolean needsHWTokenExtensions(String permAttr, String tempAttr) {
        // True when either hardware token attribute uses its default name, i.e. the extension this
        // class installs is needed; custom names never require it.
        return "tdpSSOTokenPerm".equals(permAttr)
                || "tdpSSOTokenTemp".equals(tempAttr);
    }

    /**
     * Schema extension during wizard configuration
    */
    public static boolean extendEDirSchema(Map<String, Object> values, Messages msg) {
        boolean ret = false;
        LDAPConnection conn = null;

        try {
            // connect reports its own failures and returns null; the catch below handles
            // LDAPException thrown by the schema fetch or modify.
            conn = connect(values, msg);

            if (conn != null) {

                ret = extendEDirSchema(conn, msg, needsHWTokenExtensions(values));
            }

        } catch (LDAPException e) {
            msg.addError(LDAP.errorMessage(e))
                    .addKey(HOST_KEY)
                    .addKey(PORT_KEY)
                    .addKey(USERNAME_KEY)
                    .addKey(PASSWORD_KEY);
        } finally {
            disconnect(conn);
        }

        return ret;
    }

    /**
     * Errors on disconnect are ignored so that cleanup in finally blocks never hides the original
     * outcome. A null connection is skipped.
     */
    private static void disconnect(LDAPConnection conn) {
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (LDAPException e) {
            }
        }
    }

    /**
     * Access rights grant during wizard configuration
     */
    public static boolean grantEDirAccessRights(Map<String, Object> values, Messages msg) {

        boolean ret = false;
        LDAPConnection conn = null;

        try {
            String searchBase = Get.string(values, SEARCHBASE_KEY);
            // The manager DN comes straight from the mgrUser key here, unlike configureEDirectory,
            // which may derive it from the base container.
            String mgrUser = Get.string(values, MGR_USER_KEY);

            String networkAddressAttribute = Get.string(values, "networkAddressAttribute");
            String tokenAttribute = Get.string(values, "tokenAttribute");
            String hwTokenIDAttribute = (String) values.get("hwTokenIDAttribute");
            String hwTokenTempIDAttribute = (String) values.get("hwTokenTempIDAttribute");

            //check if searchbase is formatted as tree root
            if (isTreeRoot(searchBase)) {
                searchBase = "";
            }

            // Connecting after the config values are read means a missing value stops the method
            // before any connection is made.
            conn = connect(values, msg);

            if (conn != null) {
                ret = grantAccessRights(conn, searchBase, mgrUser,
                        networkAddressAttribute,
                        tokenAttribute,
                        hwTokenIDAttribute,
                        hwTokenTempIDAttribute, msg);
            }

        } catch (ConfigValueFormatException e) {
            msg.addError(e.getKey(), "Invalid value format!");
        } catch (ConfigValueMissingException e) {
            msg.addError(e.getKey(), "Missing value!");
        } finally {
            disconnect(conn);
        }

        return ret;
    }

    /**
     * Schema extension functions
     */
    public static void ensureUserSchemaExtension(LDAPConnection conn,
            LDAPEntry user,
            String auxiliaryClassName) {
        // Adds the auxiliary class to the user entry's objectClass only if it is not already
        // there. Failures are logged and not reported, so callers get no error signal.
        // auxiliaryClassName must not be null because isEmpty is called on it.
        List<LDAPModification> modList = new ArrayList<>(10);

        if (!auxiliaryClassName.isEmpty()
                && !LDAP.hasValue(user, "objectClass", auxiliaryClassName)) {

            if (log.isDebugEnabled()) {
                log.debug("extending user object schema -"
                        + " adding auxiliary class " + auxiliaryClassName);
            }
            modList.clear();
            modList.add(LDAP.addAttr("objectClass", auxiliaryClassName)); //add required objectClass

            if (!modList.isEmpty()) {
                try {
                    conn.modify(user.getDN(), LDAP.modifyBatch(modList));

                } catch (LDAPException e) {
                    log.error("error adding auxiliary class " + auxiliaryClassName
                            + " to object " + user.getDN() + " :" + LDAP.errorMessage(e));
                }
            }
        }

    }

    /**
     * attribute syntax
     */
    public static LDAPSyntaxString getSyntax(LDAPAttributeSchema attrSchema) {
        // Returns null for a missing attribute, which isStringSyntax and the network address check
        // treat as a failed check.
        if (attrSchema != null) {
            return new LDAPSyntaxString(attrSchema.getSyntaxString());
        }
        return null;
    }

    public static boolean extendEDirSchema(LDAPConnection conn, Messages msg,
            boolean hwTokenExtensions) throws LDAPException {

        boolean ret = true;
        // The schema is fetched once and shared by both helpers; each helper sends a separate
        // modify, so the auth extension can succeed while the token extension fails.
        LDAPSchema schema = conn.fetchSchema(conn.getSchemaDN());

        // Assigned, not combined, so the initial true has no effect; the result reflects the auth
        // step and, when requested, the token step.
        ret = addAuthExtensions(conn, schema, msg);

        if (hwTokenExtensions) {
            ret &= addHWTokenExtensions(conn, schema, msg);
        }

        return ret;
    }

    private static boolean addAuthExtensions(LDAPConnection conn, LDAPSchema schema, Messages msg) {
        boolean ret = false;
        // Existing definitions are looked up so they can be deleted by their exact current string
        // value and replaced with the constants, making repeated runs overwrite older definitions
        // instead of failing on duplicates.
        LDAPAttributeSchema tokenSchema = schema.getAttributeSchema("tdpSSOToken");
        LDAPAttributeSchema netAddrSchema = schema.getAttributeSchema("tdpSSONetworkAddress");
        LDAPObjectClassSchema userSchema = schema.getObjectClassSchema("tdpSSOUser");

        ArrayList<LDAPModification> mods = new ArrayList<>(3);

        if (tokenSchema != null) {
            // Each DELETE comes just before the ADD for the same name, all in one modify request,
            // so the old definition is gone when the new one is added.
            mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("attributeTypes",
                    tokenSchema.getStringValue())));
        }
        mods.add(new LDAPModification(LDAPModification.ADD, new LDAPAttribute("attributeTypes",
                EDIR_TOKEN_SCHEMA)));

        if (netAddrSchema != null) {
            mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("attributeTypes",
                    netAddrSchema.getStringValue())));
        }
        mods.add(new LDAPModification(LDAPModification.ADD, new LDAPAttribute("attributeTypes",
                EDIR_NETADDR_SCHEMA)));

        if (userSchema != null) {
            mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("objectClasses",
                    userSchema.getStringValue())));
        }
        mods.add(new LDAPModification(LDAPModification.ADD, new LDAPAttribute("objectClasses",
                EDIR_USER_SCHEMA)));

        try {
            // The whole list is sent as a single modify on the schema DN; if the server rejects
            // it, an error is added and false returned.
            conn.modify(conn.getSchemaDN(), mods.toArray(new LDAPModification[mods.size()]));
            ret = true;
        } catch (LDAPException e) {
            msg.addError("Failed to extend eDirectory schema! - " + LDAP.errorMessage(e));
        }
        return ret;
    }

    private static boolean addHWTokenExtensions(LDAPConnection conn, LDAPSchema schema, Messages msg) {
        boolean ret = false;
        // Same delete-then-add replacement as addAuthExtensions, applied to the hardware token
        // attributes and their auxiliary class.
        LDAPAttributeSchema permTokenSchema = schema.getAttributeSchema("tdpSSOTokenPerm");
        LDAPAttributeSchema tempTokenSchema = schema.getAttributeSchema("tdpSSOTokenTemp");
        LDAPObjectClassSchema tokenUserSchema = schema.getObjectClassSchema("tdpSSOTokenUser");

        ArrayList<LDAPModification> mods = new ArrayList<>(3);

        if (permTokenSchema != null) {
            mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("attributeTypes",
                    permTokenSchema.getStringValue())));
        }
        mods.add(new LDAPModification(LDAPModification.ADD, new LDAPAttribute("attributeTypes",
                EDIR_TOKENSPERM_SCHEMA)));

        if (tempTokenSchema != null) {
            mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("attributeTypes",
                    tempTokenSchema.getStringValue())));
        }
        mods.add(new LDAPModification(LDAPModification.ADD, new LDAPAttribute("attributeTypes",
                EDIR_TOKENSTEMP_SCHEMA)));

        if (tokenUserSchema != null) {
            mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute("objectClasses",
                    tokenUserSchema.getStringValue())));
        }
        mods.add(new LDAPModification(LDAPModification.ADD, new LDAPAttribute("objectClasses",
                EDIR_TOKENUSER_SCHEMA)));

        try {
            conn.modify(conn.getSchemaDN(), mods.toArray(new LDAPModification[mods.size()]));
            ret = true;
        } catch (LDAPException e) {
            msg.addError("Failed to extend eDirectory schema with hwtoken extensions! - " + LDAP.errorMessage(e));
        }
        return ret;
    }

    /**
     * Access rights functions - grant user access rights to container
     */
    public static boolean grantAccessRights(LDAPConnection conn,
            String container,
            String userDN,
            String networkAddressAttribute,
            String tokenAttribute,
            String hwTokenIDAttribute,
            String hwTokenTempIDAttribute,
            Messages msg) {

        // Grants rights in four steps: normalize the container, remove this user's ACL values from
        // every other entry, remove this user's values on the container that protect the same
        // attributes, then add the new values.
        boolean ret = true;
        //ldap admin must not be the same as manager user

        if (conn.getAuthenticationDN().equalsIgnoreCase(userDN)) {
            // The check compares the DN the connection authenticated with; rights on the admin's
            // own entry would be changed, so the operation is refused.
            msg.addError("Can't use same user as LDAP admin and connector manager! (manager access rights will be limited)");
            return false;
        }

        //aclEntry, aclAttribute
        String[] values = getACLValues(userDN, networkAddressAttribute, tokenAttribute,
                hwTokenIDAttribute, hwTokenTempIDAttribute);

        try {
            // Tree-root spellings become "t=treeName" so that ACL reads and writes address the
            // actual tree object.
            String containerNormalized = getNormalizedDN(conn, container);

            //remove previous value of ACL entry
            removeAccessRights(conn,
                    containerNormalized,
                    userDN,
                    networkAddressAttribute,
                    tokenAttribute,
                    hwTokenIDAttribute,
                    hwTokenTempIDAttribute, msg);

            // The protected attribute names decide which old values on this container get removed,
            // so a value granting different rights on the same attribute is replaced rather than
            // kept beside the new one.
            Set<String> attributes = toProtectedAttributes(values);
            //remove existing user acls for configured user (create needed duplicates only)
            ret &= removeExistingUserACLs(conn,
                    containerNormalized,
                    userDN, attributes, msg);

            //add new values
            for (String value : values) {
                // addLDAPValue treats an already present value as success, so this loop can be
                // repeated safely.
                ret &= addLDAPValue(conn, containerNormalized, "ACL", aclProtectedAttribute(value), value, msg);
            }

        } catch (LDAPException e) {
            msg.addError("Failed to grant access rights! - " + LDAP.errorMessage(e));
            ret = false;
        }

        return ret;
    }

    private static Set<String> toProtectedAttributes(String[] values) {
        // For example "7#subtree#cn=mgr,o=org#tdpSSOToken" maps to "tdpSSOToken".
        return Arrays.stream(values) //protected attribute name is last token (after last #)
                .map(val -> aclProtectedAttribute(val))
                .collect(Collectors.toSet());
    }

    /**
     * Remove user acl from given container (if user has more roles granted)
     */
    private static boolean removeExistingUserACLs(LDAPConnection conn,
            String containerNormalized,
            String userDN,
            Set<String> attributes,
            Messages msg) throws LDAPException {

        // A container with no matching values returns true without sending any modify.
        boolean ret = true;
        String[] existingAcls = readExistingUserACLs(conn,
                containerNormalized,
                userDN,
                attributes);

        //if found, the remove old values
        if (existingAcls.length > 0) {
            ret &= removeLDAPValues(conn, containerNormalized, "ACL", existingAcls, msg);
        }

        return ret;
    }

    /**
     * Read existing user refs in ACL and remove them if matching attributes to
     * be added
     */
    private static String[] readExistingUserACLs(LDAPConnection conn,
            String containerNormalized,
            String userDN,
            Set<String> attributes) throws LDAPException {
        
        ArrayList<String> existingAcls = new ArrayList<>();
        String[] attributesToRead = {"ACL"};
        // Reads only the ACL attribute of the container; a read failure propagates as
        // LDAPException to grantAccessRights.
        LDAPEntry entry = conn.read(containerNormalized, attributesToRead);

        LDAPAttribute aclAttr = entry.getAttribute("ACL");
        if (aclAttr != null) { //find existing user acls matching our target acls
            String[] values = aclAttr.getStringValueArray();
            //begin with id, then '#' and afer another '#' userDN afer another '#' something
            Pattern trusteeMatch = Pattern.compile("[0-9]+#.*#" + Pattern.quote(userDN) + "#.*", Pattern.CASE_INSENSITIVE);
            for (String val : values) {
                if (trusteeMatch.matcher(val).matches()
                        && attributes.contains(aclProtectedAttribute(val))) { //matching user acl found, remove it
                    existingAcls.add(val);
                }
            }
        }

        return existingAcls.toArray(new String[existingAcls.size()]);
    }

    /**
     * Searches the whole tree for entries whose ACL holds this user's first value (the [Entry
     * Rights] grant), and removes every value that getACLValues produces from each entry except
     * exceptContainer. The search result DN is compared case-insensitively with exceptContainer,
     * which must already be normalized.
     */
    public static boolean removeAccessRights(LDAPConnection conn,
            String exceptContainer,
            String userDN,
            String networkAddressAttribute,
            String tokenAttribute,
            String hwTokenIDAttribute,
            String hwTokenTempIDAttribute,
            Messages msg) {

        boolean ret = true;
        String[] attrs = {"cn"};
        //aclEntry, aclAttribute
        String[] values = getACLValues(userDN, networkAddressAttribute,
                tokenAttribute, hwTokenIDAttribute, hwTokenTempIDAttribute);
        
        // The user DN is inside the filter value, so it is escaped; otherwise '*', '(' or ')' in a
        // DN would change the filter.
        String searchFilter = "(ACL=" + escapeFilterValue(values[0]) + ")";

        try {

            // An empty base searches from the root of the tree.
            LDAPSearchResults res = LDAP.search(conn, "", searchFilter, attrs);

            while (res.hasMore()) {
                LDAPEntry entry = res.next();
                String entryDN = entry.getDN();

                if (!entryDN.equalsIgnoreCase(exceptContainer)) {
                    //remove old value
                    ret &= removeLDAPValues(conn, entry.getDN(), "ACL", values, msg);
                }
            }

        } catch (LDAPException e) {
            msg.addError("Failed to remove previous access rights - " + LDAP.errorMessage(e));
        }

        return ret;
    }

    /**
     * escape special characters of an LDAP search filter value
     */
    private static String escapeFilterValue(String value) {
        // Escapes the characters that are special in an LDAP filter value as a backslash and two
        // hex digits, e.g. "a*b" becomes "a\2ab"; all other characters pass unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Deletes each value in its own modify, so one failure does not stop the others. A value that
     * is already absent (NO_SUCH_ATTRIBUTE) is not an error.
     */
    private static boolean removeLDAPValues(LDAPConnection conn, String fdn, String attribute, String[] values, Messages msg) {
        boolean ret = false;
        try {

            // If DN normalization fails, ret stays false and the outer catch reports the error.
            String normalizedFDN = getNormalizedDN(conn, fdn);
            ret = true;

            for (String val : values) {
                try {
                    //remove old value
                    LDAPModification mod = new LDAPModification(LDAPModification.DELETE,
                            new LDAPAttribute(attribute, val));
                    conn.modify(normalizedFDN, mod);
                } catch (LDAPException e) {
                    if (e.getResultCode() != LDAPException.NO_SUCH_ATTRIBUTE) {
                        msg.addError("Failed to remove values of '" + attribute + "' - " + LDAP.errorMessage(e));
                        ret = false;
                    } else {
                        ret &= true;
                    }
                }
            }

        } catch (LDAPException e) {
            msg.addError("Failed to remove values of '" + attribute + "' - " + LDAP.errorMessage(e));
        }

        return ret;
    }

    /**
     * Return the attribute protected by given ACL value (its last field
     * separated by '#')
     */
    private static String aclProtectedAttribute(String value) {
        // 35 is the character code of '#'. With no '#', lastIndexOf returns -1 and substring(0)
        // returns the whole value; a null value throws and is returned unchanged by the catch.
        try {
            //last field separated by '#'
            return value.substring(value.lastIndexOf(35) + 1);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Builds 10 to 12 ACL values of the form prefix#scope#userDN#attribute. The first value is
     * always the [Entry Rights] grant that removeAccessRights uses as its search key, so the order
     * matters. Blank network and token names fall back to the default names; the hardware token
     * values are added only when their names are not blank.
     */
    public static String[] getACLValues(String userDN, String networkAddressAttribute,
            String tokenAttribute, String hwTokenIDAttribute, String hwTokenTempIDAttribute) {
        //aclEntry, aclAttribute
        ArrayList<String> values = new ArrayList<>(10);
        values.add("1#subtree#" + userDN + "#[Entry Rights]");
        values.add("1#entry#" + userDN + "#ACL");
        values.add("3#subtree#" + userDN + "#cn");
        values.add("3#subtree#" + userDN + "#GUID");
        values.add("3#subtree#" + userDN + "#member"); //needed for directory node OUs
        values.add("3#subtree#" + userDN + "#displayName");
        values.add("3#subtree#" + userDN + "#fullName");
        values.add("7#subtree#" + userDN + "#objectClass");
        values.add("7#subtree#" + userDN + "#"
                + StringUtils.defaultIfBlank(networkAddressAttribute, "tdpSSONetworkAddress"));
        values.add("7#subtree#" + userDN + "#"
                + StringUtils.defaultIfBlank(tokenAttribute, "tdpSSOToken"));

        if (StringUtils.isNotBlank(hwTokenIDAttribute)) {
            values.add("7#subtree#" + userDN + "#" + hwTokenIDAttribute);
        }

        if (StringUtils.isNotBlank(hwTokenTempIDAttribute)) {
            values.add("7#subtree#" + userDN + "#" + hwTokenTempIDAttribute);
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * Uses LDAP compare to test that each expected ACL value is on the container; any missing
     * value makes the result false, and the second block adds a summary error.
     */
    public static boolean checkAccessRights(String connectorID,
            LDAPConnection conn, String container,
            String userDN, String networkAddressAttribute,
            String tokenAttribute,
            String hwTokenIDAttribute, String hwTokenTempIDAttribute, Messages msg) {

        boolean ret = true;
        String checking = ""; //to print out value that caused failure
        try {
            // Normalizing first means a tree-root spelling is checked against the tree object, the
            // same entry grantAccessRights writes to.
            String containerDN = getNormalizedDN(conn, container);

            //aclEntry, aclAttribute
            String[] values = getACLValues(userDN, networkAddressAttribute, tokenAttribute,
                    hwTokenIDAttribute, hwTokenTempIDAttribute);
            if (log.isDebugEnabled()) {
            }
            for (String value : values) {
                if (log.isDebugEnabled()) {
                    log.debug("check ACL: " + value);
                }

                // Kept outside the loop so the catch can name the value being compared when the
                // exception occurred; an exception stops the remaining checks.
                checking = value;
                // compare returns false for a missing value instead of throwing, so missing rights
                // are collected here and reported once below.
                ret &= conn.compare(containerDN, new LDAPAttribute("ACL", value));

            }

        } catch (LDAPException e) {
            ret = false;
            if (connectorID != null) {
                msg.addError("connector/" + connectorID, "Failed to check access rights to '"
                        + container + "'  for user '" + userDN + "' - "
                        + LDAP.errorMessage(e) + " checking ACL '" + checking + "'");
            } else {
                msg.addError("Failed to check access rights to '"
                        + container + "'  for user '" + userDN + "' - "
                        + LDAP.errorMessage(e) + " checking ACL '" + checking + "'");
            }
        }

        if (!ret) {
            if (connectorID != null) {
                msg.addError("connector/" + connectorID, "Insufficient eDirectory access rights (" + container + ")! Access rights will be applied when you save Connector confiuration with eDirectory authentication method enabled.");
            } else {
                msg.addError("acl", "Some required LDAP access rights are missing ('" + container + "')! Access rights will be applied when you save Connector confiuration with eDirectory authentication method enabled.");
            }
        }
        return ret;
    }

    /**
     * modify attribute and check errors
        */
    private static boolean addLDAPValue(LDAPConnection conn, String fdn, String attribute, String valueId, String value, Messages msg) {
        // valueId appears only in the error message; the value itself is what is added.
        boolean ret = false;

        LDAPModification mod = new LDAPModification(LDAPModification.ADD,
                new LDAPAttribute(attribute, value));
        try {
            conn.modify(fdn, mod);
            ret = true;
        } catch (LDAPException e) {
            // ATTRIBUTE_OR_VALUE_EXISTS means the value is already in place, which is the goal, so
            // it is treated as success.
            if (e.getResultCode() != LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
                msg.addError("Failed to add '" + attribute + "' value '"
                        + valueId + "' '" + fdn + "' - " + LDAP.errorMessage(e));
            } else { //has value
                ret = true;
            }
        }

        return ret;
    }

    /**
     * If dn is a reference to root, then read the directoryTreeName
     * attribute and format as t=treeName
     */
    public static String getNormalizedDN(LDAPConnection conn, String dn) throws LDAPException {

        // For example, with directoryTreeName "MYTREE", "[root]" becomes "t=MYTREE"; any other DN
        // is returned unchanged.
        if (isTreeRoot(dn)) {
            return readTreeName(conn);
        } else {
            return dn;
        }
    }

    private static String readTreeName(LDAPConnection conn) throws LDAPException {

        String treeNameAttrName = "directoryTreeName";
        String[] treeNameAttr = {"directoryTreeName"};

        // Reads the empty DN, which in LDAP addresses the root DSE, asking only for
        // directoryTreeName.
        LDAPEntry obj = conn.read("", treeNameAttr);
        LDAPAttribute nameAttr = obj.getAttribute(treeNameAttrName);
        String fdn = "t=" + nameAttr.getStringValue();

        return fdn;
    }
}

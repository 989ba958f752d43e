/*
 * Brings an embedded directory server's built-in accounts and access controls into line with the
 * configuration each time checkConfig runs. It first makes the system admin's password match
 * embeddedLDAPPassword. It then creates the manager account under ou=users when it is absent,
 * syncs its password to embeddedLDAPManagerPassword, and replaces manager and user ACI entries
 * whose identification tag is out of date. When no admin user exists under ou=users, it also
 * creates a disabled one with its own ACI. All work goes through the service's admin CoreSession,
 * and LDAP and hashing failures are logged rather than thrown, so startup continues.
 */
package cz.drabevex.sso.server;

import cz.drabevex.apacheds.ApacheDSUtils;
import cz.drabevex.apacheds.User;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.sso.services.ApacheDSService;

import java.security.NoSuchAlgorithmException;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.server.core.api.CoreSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static steps; the private constructor keeps it from being instantiated.
 */
public final class ApacheDSSetup {

    /**
     * Name of the entry under ou=users that holds the manager's prescriptive ACI;
     * grantManagerRights looks it up, may delete it, and then grants it again.
     */
    private static final String KSHIELD_ACI = "kshieldACI";
    private static final String USER_ACI = "kshieldUserACI";
    private static final Logger log = LoggerFactory.getLogger(ApacheDSSetup.class);
    
    /**
     * Each step catches and logs its own failures, so a failure while checking the system admin
     * password does not stop the manager account update.
     */
    public static void checkConfig(ApacheDSService ds, Config config) {        
        checkDSAdminPassword(ds, config);
        updateManagerAccount(ds, config);
    }

    private static void updateManagerAccount(ApacheDSService ds, Config config) {
        try {    
            String managerPassword = config.get("embeddedLDAPManagerPassword");            
            CoreSession session = ds.getAdminSession();
            Dn managerDn = ApacheDSUtils.userDn("ou=users", "kshieldmgr");
            // Creates the entry only when it is missing, so an existing account keeps its
            // attributes; its password is reconciled further down either way.
            if (!session.exists(managerDn)) {
                User mgrUser = new User("kshieldmgr");
                mgrUser.setSn("kshieldmgr");
                ApacheDSUtils.addUser(session, "ou=users", mgrUser, managerPassword);
            }            

            if (!session.exists(managerDn)) {
                User mgrUser = new User("kshieldmgr");
                mgrUser.setSn("kshieldmgr");
                ApacheDSUtils.addUser(session, "ou=users", mgrUser, managerPassword);
            }
            String managerDnStr = managerDn.toString();
            // Runs for new and existing accounts alike, so a changed embeddedLDAPManagerPassword
            // replaces the stored one on the next check.
            updateManagerPassword(session, managerDnStr, managerPassword, "SHA");
            grantManagerRights(session, managerDnStr);
            grantUserRights(session);            
            
            Dn userAdminDn = ApacheDSUtils.userDn("ou=users", "admin");
            // The admin user is created once, disabled and with a random password, and its ACI is
            // granted only at that moment; an existing admin entry is left untouched.
            if (!session.exists(userAdminDn)) {
                User adminUser = new User("admin");
                adminUser.setSn("admin");
                adminUser.setDisplayName("Administrator");
                adminUser.setDescription("This user has full access rights to ou=users container.");
                adminUser.setAccountDisabled(true);
                ApacheDSUtils.addUser(session, "ou=users", adminUser, 
                        PasswordGenerator.getRandomPassword("*********************"));            
                grantAdminRights(session, userAdminDn.toString());
            }        
            
        } catch (NoSuchAlgorithmException ex) {
            log.error("Error setting manager password!", ex);
        } catch (LdapException ex) {
            log.error("Error checking manager user!", ex);
        }
    }
    
    /**
     * Writes only when the stored password does not verify against the given one under the given
     * hash algorithm, which every caller here sets to "SHA".
     */
    private static void updateManagerPassword(CoreSession session, String managerDnStr, String managerPassword, String algorithm) throws LdapException, NoSuchAlgorithmException {
        if (!ApacheDSUtils.checkUserPassword(session, managerDnStr, managerPassword, algorithm)) {
            ApacheDSUtils.setUserPassword(session, managerDnStr, managerPassword, algorithm);
        }
    }

    private static void grantManagerRights(CoreSession session, String managerDnStr) throws LdapException {
        String aciValue = ApacheDSUtils.getManagerACI(managerDnStr);
        Dn aciDn = ApacheDSUtils.userDn("ou=users", KSHIELD_ACI);
        try {
            Entry existingACI = session.lookup(aciDn, new String[]{"prescriptiveACI"});
            Attribute attr 
                    = existingACI.get("prescriptiveACI");
            // A missing prescriptiveACI attribute, or one without the identificationTag
            // "kshieldACIv8", counts as an outdated version, and the entry is deleted so the grant
            // below writes the current ACI. For example, an entry tagged kshieldACIv7 is deleted,
            // while one tagged kshieldACIv8 is kept.
            if (attr == null || !attr.getString().contains("identificationTag \"" + "kshieldACIv8" + "\"")) {
                if (log.isDebugEnabled()) {
                    log.debug("Deleting existing ACI at '" + aciDn + "' - identificationTag '"
                            + "kshieldACIv8" + "' not found => invalid ACI version found");
                }
                session.delete(aciDn);
            }            
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Error checking existing ACI at '" + aciDn + "'", e);
            }
        }
        ApacheDSUtils.grantAccessRights(session, managerDnStr, "ou=users", KSHIELD_ACI, aciValue);
    }
    
    private static void grantUserRights(CoreSession session) throws LdapException {
        String aciValue = ApacheDSUtils.getUserACI();
        Dn aciDn = ApacheDSUtils.userDn("ou=users", USER_ACI);
        try {
            Entry existingACI = session.lookup(aciDn, new String[]{"prescriptiveACI"});
            Attribute attr 
                    = existingACI.get("prescriptiveACI");
            // Same version check as for the manager ACI, but keyed on the identificationTag
            // "userACIv6".
            if (attr == null || !attr.getString().contains("identificationTag \"" + "userACIv6" + "\"")) {
                if (log.isDebugEnabled()) {
                    log.debug("Deleting existing ACI at '" + aciDn + "' - identificationTag '"
                            + "userACIv6" + "' not found => invalid ACI version found");
                }
                session.delete(aciDn);
            }            
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Error checking existing ACI at '" + aciDn + "'", e);
            }
        }
        // Passes the literal "all users" where the manager grant passes the manager's DN.
        ApacheDSUtils.grantAccessRights(session, "all users", "ou=users", USER_ACI, aciValue);
    }
    
    private static void grantAdminRights(CoreSession session, String adminDnStr) throws LdapException {
        String aciValue = ApacheDSUtils.getAdminACI(adminDnStr);        
        ApacheDSUtils.grantAccessRights(session, adminDnStr, "ou=users", "adminACI", aciValue);
    }

    /**
     * Opens the admin session separately for the check and for the set; an error is logged so that
     * checkConfig can go on to the manager account.
     */
    private static void checkDSAdminPassword(ApacheDSService ds, Config config) {
        try {
            String adminPassword = config.get("embeddedLDAPPassword");            
            String algorithm = "SHA";
            if (!ApacheDSUtils.checkUserPassword(ds.getAdminSession(), "uid=admin,ou=system", adminPassword, algorithm)) {
                ApacheDSUtils.setUserPassword(ds.getAdminSession(), "uid=admin,ou=system", adminPassword, algorithm);
            }            
        } catch (NoSuchAlgorithmException nsae) {
            log.error("Error setting admin password!", nsae);
        } catch (LdapException ex) {
            log.error("Error setting admin password!", ex);
        }
    }

    private ApacheDSSetup() {
    }
}

/*
 * Holds the audit switches for tokens, certificates, auth, API, SAML and JWT, read from a
 * configuration section at construction and exposed through read-only getters.
 */
package cz.drabevex.logging.audit;

import cz.drabevex.libs.config.ConfigSection;

public class AuditConfiguration {

    private final boolean auditTokens;
    private final boolean auditCerts;
    private final boolean auditAuth;
    private final boolean auditApi;

    private final boolean auditSaml;
    private final boolean auditJwt;

    /**
     * Each key matches its field name, and all flags are final, so they are fixed for the lifetime
     * of the object.
     */
    public AuditConfiguration(ConfigSection cs) {
        super();
        auditTokens = cs.getBoolean("auditTokens");
        auditCerts = cs.getBoolean("auditCerts");
        auditAuth = cs.getBoolean("auditAuth");
        auditApi = cs.getBoolean("auditApi");
        auditSaml = cs.getBoolean("auditSaml");
        auditJwt = cs.getBoolean("auditJwt");
    }

    public boolean isAuditTokensEnabled() {
        return auditTokens;
    }

    public boolean isAuditCertsEnabled() {
        return auditCerts;
    }

    public boolean isAuditAuthEnabled() {
        return auditAuth;
    }

    public boolean isAuditApiEnabled() {
        return auditApi;
    }

    public boolean isAuditSamlEnabled() {
        return auditSaml;
    }

    public boolean isAuditJwtEnabled() {
        return auditJwt;
    }
}

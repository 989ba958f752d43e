/*
 * Holds one configured identity provider, built from a configuration section and exposed only
 * through getters. The constructor copies the section's settings, resolves the UID mapping enum
 * and, when assertion verification is enabled, loads the provider's certificate from the
 * certificate service. SAMLAssertion uses the entity ID to select this profile, the certificate to
 * check response signatures, the skew in its time checks and the UID settings to pick the user
 * identifier.
 */
package cz.drabevex.sso.saml;

import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.config.SAMLUidMapping;
import cz.drabevex.sso.ex.InvalidParamException;

import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;

/**
 * Data pro komunikaci s Identity Providerem.
 *
 */
public class SAMLIdentityProviderProfile {
	
	private final String id;
	private final String displayName;
	private final String entityId;
	private final SAMLUidMapping uidMapping;
	private final String uidAttribute;
	private final int maxAssertionSkew;
	private final boolean verifyAssertion;
	/**
	 * Stays null unless verifyAssertion is true, in which case getCert returns null.
	 */
	private X509Certificate certificate;
	private String uidLDAPAttribute;

	public SAMLIdentityProviderProfile(ConfigSection cs, CertificateService certService) throws ConfigInvalidException {
		this.id = cs.getInstanceID();
		this.displayName = cs.get("displayName");
        this.entityId = cs.get("providerName");
        // Enum.valueOf requires the exact constant name; an unknown value throws
        // IllegalArgumentException and a null one NullPointerException, not
        // ConfigInvalidException.
        this.uidMapping = SAMLUidMapping.valueOf(cs.get("uidMapping"));
        this.uidAttribute = cs.get("uidAttribute");
        this.uidLDAPAttribute = cs.get("uidLDAPAttribute");
        this.maxAssertionSkew = cs.getInt("maxAssertionSkew");
        this.verifyAssertion = cs.getBoolean("verifyAssertion");
        if(this.verifyAssertion) {
        	String certAlias = cs.get("samlidpCertificate");
        	// A missing alias or a failed lookup in the "ca" certificate store both become
        	// ConfigInvalidException with a localized message naming this profile's id.
        	if (certAlias == null) {
                throw new ConfigInvalidException(Localized.msg("cfg.samlsp.err.keystore.notset", new Object[]{id}));
        	}
        	try {
                this.certificate = certService.getCertificate("ca", certAlias);
            } catch (InvalidParamException e) {
                throw new ConfigInvalidException(Localized.msg("cfg.samlsp.err.keystore.read", new Object[]{id, certAlias, e.getMessage()}));
            }
        }
	}

	public String getId() {
		return id;
	}

	public String getEntityId() {
		return entityId;
	}

	public SAMLUidMapping getUidMapping() {
		return uidMapping;
	}

	public String getUidAttribute() {
		return uidAttribute;
	}

	public int getMaxAssertionSkew() {
		return maxAssertionSkew;
	}

	public X509Certificate getCert() {
		return certificate;
	}

	/**
	 * Falls back to the instance id when displayName is null, empty or only whitespace.
	 */
	public String getDisplayName() {
		if(StringUtils.isNotBlank(displayName)) {
			return displayName;
		}
		return id;
	}

	public boolean isVerifyAssertion() {
		return verifyAssertion;
	}

	public String getUidLDAPAttribute() {
		return uidLDAPAttribute;
	}

}

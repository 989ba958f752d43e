package cz.drabevex.sso.saml;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.cert.CertificateService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Provider operation manager
 * 
 */
public class SAMLSPService {
	private final static Logger log = LoggerFactory.getLogger(SAMLSPService.class);

	/**
	 * TreeMap keeps profiles ordered by ID, so getServiceProviders iterates in that order. TreeMap
	 * rejects null keys with NullPointerException.
	 */
	private final Map<String, SAMLIdentityProviderProfile> idpProfiles = new TreeMap<>();
	private final Map<String, SAMLIdentityProviderProfile> entityIdToIdp = new TreeMap<>();
	
	/**
	 * Read from saml_sp.entityId. It is null until configure runs.
	 */
	private String entityId;
	
	/**
	 * Reads Service Provider configuration
	 * 
	 * @param config
	 *          configuration source
	 * @param certService
	 *          certificate manager for certificate retrieving
	 * @param msg
	 *          messages for errors and warnings
	 */
	public void configure(Config config, CertificateService certService, Messages msg) {
		entityId = config.get("saml_sp.entityId");
		
		// configure adds to the existing maps and never clears them.
		List<ConfigSection> idpList = config.getInstances("samlidps");
		for (ConfigSection idp : idpList) {
			try {
				SAMLIdentityProviderProfile profile = new SAMLIdentityProviderProfile(idp, certService);
				// A duplicate ID or entity ID replaces the earlier profile in that map only, so
				// the two maps can then point to different profiles.
				idpProfiles.put(profile.getId(), profile);
				entityIdToIdp.put(profile.getEntityId(), profile);
			} catch (ConfigInvalidException e) {
				msg.addError("samlidp/"+idp.getInstanceID(), e.getMessage());
			}
		}
	}

	/**
	 * Retrieves Identity Provider configuration
	 * 
	 * @param idpId
	 *          Identity Provider ID
	 * 
	 * @return Identity Provider configuration
	 */
	public SAMLIdentityProviderProfile getIdentityProviderProfile(String idpId) {
		return idpProfiles.get(idpId);
	}

	/**
	 * Retrieves Identity Provider configuration
	 * 
	 * @param providerName
	 *          Identity Provider entity ID
	 * 
	 * @return Identity Provider configuration
	 */
	public SAMLIdentityProviderProfile getIdentityProviderProfileByEntityId(String providerName) {
		return entityIdToIdp.get(providerName);
	}
	
	public String getEntityId(){
		return entityId;
	}
	
	/**
	 * Retrieves Identity Provider configuration list
	 * 
	 * @return Identity Provider configuration list
	 */
	public Collection<SAMLIdentityProviderProfile> getServiceProviders() {
		// Returns a live view of the map, not a copy.
		return idpProfiles.values();
	}
}

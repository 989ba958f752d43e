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
public class SAMLService {
	private final static Logger log = LoggerFactory.getLogger(SAMLService.class);
	public final static String KEY_PATH = "keys/saml";
	
	/**
	 * TreeMap orders Service Providers by ID for getServiceProviders and rejects null keys with
	 * NullPointerException.
	 */
	private final Map<String, SAMLServiceProviderProfile> spProfiles = new TreeMap<String, SAMLServiceProviderProfile>();
	private final Map<String, SAMLServiceProviderProfile> entityIdToSP = new TreeMap<String, SAMLServiceProviderProfile>();
	
	private String entityId;
	private String baseURL;
	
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
		// Both values are null until configure runs.
		entityId = config.get("samlidp.entityId");
		baseURL = config.get("samlidp.baseURL");
		
		// Calling configure again adds to the maps without clearing them.
		List<ConfigSection> spList = config.getInstances("samlsp");
		for (ConfigSection sp : spList) {
			try {
				SAMLServiceProviderProfile spp = new SAMLServiceProviderProfile(sp, certService);
				spProfiles.put(spp.getId(), spp);
				// A duplicate ID or entity ID replaces the earlier profile in that map only, so
				// the two maps can diverge.
				entityIdToSP.put(spp.getEntityId(), spp);
			} catch (ConfigInvalidException e) {
				msg.addError("samlsp/"+sp.getInstanceID(), e.getMessage());
			}
		}
	}

	/**
	 * Retrieves Service Provider configuration
	 * 
	 * @param spId
	 *          Service Provider ID
	 * 
	 * @return Service Provider configuration
	 */
	public SAMLServiceProviderProfile getServiceProviderProfile(String spId) {
		return spProfiles.get(spId);
	}

	/**
	 * Retrieves Service Provider configuration
	 * 
	 * @param providerName
	 *          Service Provider entity ID
	 * 
	 * @return Service Provider configuration
	 */
	public SAMLServiceProviderProfile getServiceProviderProfileByEntityId(String providerName) {
		return entityIdToSP.get(providerName);
	}
	
	public String getEntityId(){
		return entityId;
	}
	public String getBaseURL(){
		return baseURL;
	}
	
	/**
	 * Retrieves Service Provider configuration list
	 * 
	 * @return Service Provider configuration list
	 */
	public Collection<SAMLServiceProviderProfile> getServiceProviders() {
		// A live view backed by the map, not a copy.
		return spProfiles.values();
	}
}

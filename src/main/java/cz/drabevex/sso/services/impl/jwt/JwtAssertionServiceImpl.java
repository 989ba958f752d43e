/*
 * Loads every enabled "jwtsp" configuration instance into a JWT service provider profile and looks
 * profiles up by instance id. configure must run before getSPProfile, because the map starts empty
 * and is filled only there. An instance whose profile fails to build is reported through Messages
 * under "jwtsp/<id>" and left out, so the remaining instances still load.
 */
package cz.drabevex.sso.services.impl.jwt;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.services.JwtAssertionService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JwtAssertionServiceImpl implements JwtAssertionService {

	private final Map<String, JwtServiceProviderProfile> spProfiles = new TreeMap<>();

	private final CertificateService certificateService;

	public JwtAssertionServiceImpl(CertificateService certificateService) {
		this.certificateService = certificateService;
	}

	public void configure(Config config, Messages msg) {

		List<ConfigSection> spInstances = config.getInstances("jwtsp");

		for (ConfigSection cs : spInstances) {
			try {
				if (cs.getBoolean("enabled")) {
					JwtServiceProviderProfile sp = new JwtServiceProviderProfile(cs, certificateService);
					spProfiles.put(sp.getId(), sp);
				}
			} catch (ConfigInvalidException e) {
				msg.addError("jwtsp/" + cs.getInstanceID(), e.getMessage());
			}
		}
	}

	@Override
	public JwtServiceProviderProfile getSPProfile(String spId) {

		JwtServiceProviderProfile sp = spProfiles.get(spId);
		if (sp == null) {
			// Unknown ids end here instead of returning null, including instances that were
			// disabled or failed to load.
			throw new IllegalArgumentException("Invalid JWT service provider id!");
		}
		return sp;
	}

}

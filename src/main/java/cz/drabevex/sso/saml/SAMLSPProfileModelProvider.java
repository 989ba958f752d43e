/*
 * Fills a Freemarker model for the SAML Service Provider login page from the incoming request. It
 * looks up a provider profile by the "spId" query parameter through SAMLService, then copies that
 * profile's disclaimer and field labels, or fixed fallback texts when none is found. It also adds
 * the full provider list and a SAML base URI that ConfigProvider derives from the host the request
 * originally addressed.
 */
package cz.drabevex.sso.saml;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.KShieldFeature;

import freemarker.template.SimpleHash;

import java.net.MalformedURLException;
import java.net.URL;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Freemarker template engine model provider for SAML Service Provider login page
 * 
 */
public class SAMLSPProfileModelProvider implements FreemarkerModelProvider {
	private final SAMLService samlService;
	private final ConfigProvider configProvider;	

	/**
	 * @param configProvider
	 *          configuration provider
	 * @param samlService
	 *          Service Provider manager
	 */
	public SAMLSPProfileModelProvider(ConfigProvider configProvider, SAMLService samlService) {
		this.samlService = samlService;
		this.configProvider = configProvider;
	}

	/**
	 * Provides the model with Service Provider configuration
	 */
	@Override
	public void provide(Request request, Response response, SimpleHash model) {

		final String spId = request.getResourceRef().getQueryAsForm().getValuesMap().get("spId");

		// A missing spId leaves the profile null, so it takes the same fallback path as an unknown
		// ID.
		SAMLServiceProviderProfile spp = null;
		if (spId != null) {
			spp = samlService.getServiceProviderProfile(spId);
		}

		if (spp != null) {
			model.put("loginDisclaimer", spp.getLoginDisclaimer());
			model.put("disclaimerStyle", spp.getDisclaimerStyle());
			model.put("usernameLabel", spp.getUsernameLabel());
			model.put("passwordLabel", spp.getPasswordLabel());
		} else {
			// The fallback keys match the profile branch, so the template gets every key in both
			// cases.
			model.put("loginDisclaimer", "Invalid SAML SP ID!");
			model.put("disclaimerStyle", "");
			model.put("usernameLabel", "Username");
			model.put("passwordLabel", "Password");
		}
		
		model.put("serviceProviders", samlService.getServiceProviders());		

		// If the host identifier is not a parsable URL, the exception is ignored and this default
		// host goes to getURIBase.
		String ipAddress = "0.0.0.0";
		try {
			ipAddress = new URL(request.getOriginalRef().getHostIdentifier()).getHost();
		} catch (MalformedURLException e) {
		}
		model.put("samlURIBase", configProvider.getURIBase(KShieldFeature.SAML, ipAddress));
	}
}

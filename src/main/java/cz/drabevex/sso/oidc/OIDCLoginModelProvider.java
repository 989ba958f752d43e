/*
 * Fills the Freemarker model for the OIDC login page from the query string of the current request.
 * It takes the error message out of the query and rebuilds an authorization request from the rest
 * to find the client profile by client id. Only directory connectors that offer enabled manual
 * login for that client are listed. Client-specific labels and disclaimer text are added only when
 * the client is known, and the base URI for form posts is derived from the host the request came
 * in on.
 */
package cz.drabevex.sso.oidc;

import com.nimbusds.oauth2.sdk.util.StringUtils;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.sso.services.AuthMethod;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import freemarker.template.SimpleHash;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.representation.Representation;

/**
 * Model provider for OIDC login page
 */
public class OIDCLoginModelProvider implements FreemarkerModelProvider {

	private final OIDCService oidcService;
	private final ConfigProvider configProvider;

	public OIDCLoginModelProvider(ConfigProvider configProvider, OIDCService oidcService) {
		this.oidcService = oidcService;
		this.configProvider = configProvider;
	}

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		Form form = request.getResourceRef().getQueryAsForm();

		String errorMessage = form.getFirstValue("error");
		// The error is removed before the query string is rebuilt, so the requestParameters
		// carried back into the page do not repeat an old error.
		form.removeAll("error");

		String requestParameters = form.getQueryString();

		AuthorizationRequest authorizationRequest = new AuthorizationRequest(form, requestParameters);
		OIDCClientProfile oidcClient = oidcService.getServiceProviderProfileByClientId(authorizationRequest.getClientId());
		
        KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
		Representation ret = null;

		String connectorId = form.getFirstValue("connectorId", "");
		String username = form.getFirstValue("username", "");
		String password = form.getFirstValue("password", "");

		DirectoryConnectorService authService = locator.getLDAPService().getConnectorService();
		List<DirectoryConnector> connectors = authService.getConnectors();
		List<DirectoryConnector> validConnectors = new ArrayList<>(5);
		for (DirectoryConnector connector : connectors) {
			AuthMethod manualAuth = connector.getAuthMethod("Manual");
			// An unknown client id leaves oidcClient null, which makes the connector list empty
			// instead of showing every connector.
			if (oidcClient != null && manualAuth.isEnabled() && connector.getOIDCClients().contains(oidcClient.getId())) {
				validConnectors.add(connector);
			}
		}

		model.put("connectors", validConnectors);
		model.put("username", username);
		model.put("password", password);
		model.put("requestParameters", requestParameters);
		if (oidcClient != null) {
			model.put("loginDisclaimer", oidcClient.getLoginDisclaimer());
			model.put("disclaimerStyle", oidcClient.getDisclaimerStyle());
			model.put("usernameLabel", oidcClient.getUsernameLabel());
			model.put("passwordLabel",  oidcClient.getPasswordLabel());
		}
		if (StringUtils.isNotBlank(errorMessage))
			model.put("errorMessage", errorMessage);


		// Used when the original host identifier is not a parseable URL; the exception is
		// swallowed and the page still renders with this fallback.
		String ipAddress = "0.0.0.0";

		try {
			ipAddress = new URL(request.getOriginalRef().getHostIdentifier()).getHost();
		} catch (MalformedURLException e) {
		}

		model.put("samlURIBase", configProvider.getURIBase(KShieldFeature.OIDC, ipAddress));
	}

}

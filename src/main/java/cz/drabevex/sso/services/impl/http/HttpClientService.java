/*
 * Notification client that builds its HttpNtfyFactory from the same config section, then reads
 * filter and mode names, using LOGIN and IP when a name is absent. configure returns a service
 * only when the section exists and "enabled" is true; it returns null otherwise, or after
 * reporting a failed construction to the alert service.
 */
package cz.drabevex.sso.services.impl.http;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.AlertService;
import cz.drabevex.sso.services.SSONotificationFilter;
import cz.drabevex.sso.services.SSONotificationMode;
import cz.drabevex.sso.services.impl.TDPSSOService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public class HttpClientService extends HttpClientBase {

	public HttpClientService(ConfigSection cs, TDPSSOService ssoService) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, URISyntaxException, IOException {
		// Arguments to super cannot use instance members, so the factory comes from a static
		// helper.
		super(cs, createRequestFactory(cs, ssoService));
		String filterName = cs.get("notificationFilter");
		if (filterName == null)
			filterName = SSONotificationFilter.LOGIN.name();
		// valueOf needs the exact constant name; an unknown name throws IllegalArgumentException,
		// which configure does not catch.
		filter = SSONotificationFilter.valueOf(filterName);
		String modeName = cs.get("notificationMode");
		if (modeName == null)
			modeName = SSONotificationMode.IP.name();
		mode = SSONotificationMode.valueOf(modeName);
	}

	private static HttpNtfyFactory createRequestFactory(ConfigSection cs, TDPSSOService ssoService) throws URISyntaxException, IOException {
		return new HttpNtfyFactory(cs, ssoService);
	}

	public static HttpClientService configure(ConfigSection cs, TDPSSOService ssoService, AlertService alertService) {
		HttpClientService service=null;
		if(cs!=null && cs.getBoolean("enabled"))
		{
			try {
				service = new HttpClientService(cs, ssoService);
			} catch (IOException e) {
				// IOReactorException is an IOException, so IO reactor setup failures land here
				// too.
				alertService.logStartupError("httpclient/"+cs.getInstanceID(),
						"HTTPClientService '"+cs.getInstanceID()+"' failed to start!", e);
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
				alertService.logStartupError("httpclient/"+cs.getInstanceID(),
						"HTTPClientService '"+cs.getInstanceID()+"' failed to start!", e);
			} catch (URISyntaxException e) {
				alertService.logStartupError("httpclient/"+cs.getInstanceID(),
						"HTTPClientService '"+cs.getInstanceID()+"' failed to start - invalid URL syntax!",e);
			}
		}
		return service;
	}

	@Override
	protected String getName() {
		// For example, id "main" gives "NTFY_main", which prefixes debug lines and metric names.
		return "NTFY_" + id;
	}
}

/*
 * Joins the shared HTTP client base to a request factory that turns a JWT profile's start, login
 * and logout events into signed notification requests. configure is the entry point: it builds the
 * service only when the section exists and is enabled. Any startup failure becomes a logged
 * startup error and a null result.
 */
package cz.drabevex.sso.services.impl.jwt;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.AlertService;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.impl.http.HttpClientBase;
import cz.drabevex.sso.services.impl.http.HttpRequestFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.nio.reactor.IOReactorException;

public class JwtNotificationClientService extends HttpClientBase {

	public JwtNotificationClientService(ConfigSection cs, SSOService sso, JwtServiceProviderProfile jwtSP)
			throws KeyManagementException, IOReactorException, NoSuchAlgorithmException, KeyStoreException,
			URISyntaxException {
		// The factory is built in a static helper because Java allows no instance code before the
		// super(...) call.
		super(cs, createRequestFactory(cs, sso, jwtSP));
	}

	private static HttpRequestFactory createRequestFactory(ConfigSection cs, SSOService sso, JwtServiceProviderProfile jwtSP)
			throws URISyntaxException {
		return new JwtNotificationFactory(sso, jwtSP);
	}

	/**
	 * Returns null if the service is disabled or fails to start; startup errors
	 * are reported to the alert service.
	 */
	public static JwtNotificationClientService configure(ConfigSection cs, SSOService sso, AlertService alertService,
			JwtServiceProviderProfile jwtSP) {

		JwtNotificationClientService service = null;

		if (cs != null && cs.getBoolean("enabled")) {
			try {
				service = new JwtNotificationClientService(cs, sso, jwtSP);
			} catch (IOException e) {
				alertService.logStartupError("jwtsp/" + cs.getInstanceID(),
						"JwtNotificationClientService '" + cs.getInstanceID() + "' failed to start!", e);
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
				alertService.logStartupError("jwtsp/" + cs.getInstanceID(),
						"JwtNotificationClientService '" + cs.getInstanceID() + "' failed to start!", e);
			} catch (URISyntaxException e) {
				// URISyntaxException comes from JwtNotificationFactory parsing the profile's
				// start, login and logout targets.
				alertService.logStartupError("jwtsp/" + cs.getInstanceID(),
						"JwtNotificationClientService '" + cs.getInstanceID() + "' failed to start - invalid URL syntax!", e);
			}
		}
		return service;
	}

	@Override
	protected String getName() {
		// id is inherited from HttpClientBase.
		return "JWT_" + id;
	}
}

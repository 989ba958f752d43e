/*
 * Picks a locale name for the current Restlet request from the client's Accept-Language
 * preferences, but only when the request has no x-app-locale cookie.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.restlet.LocaleProvider;

import java.util.List;
import java.util.Locale;

import org.restlet.Request;
import org.restlet.data.Language;
import org.restlet.data.Preference;

/**
 * KeyShield locale provider
 * 
 */
public class KShieldLocaleProvider extends LocaleProvider {

	/**
	 * Cunstructor
	 * 
	 * @param defaultLocale Default locale
	 */
	public KShieldLocaleProvider(Locale defaultLocale) {
		super(defaultLocale);
	}

	@Override
	public String getCurrentUserLocale() {
		Request request = Request.getCurrent();
		String localeName = null;

		// If the cookie is set, or no languages are accepted, null is returned. Otherwise the
		// result is the primary tag of the first list entry, for example "cs" for cs-CZ.
		if (request.getCookies().getFirstValue("x-app-locale") == null) {
			List<Preference<Language>> acceptedLanguages = request.getClientInfo().getAcceptedLanguages();
			if (!acceptedLanguages.isEmpty()) {
				localeName = acceptedLanguages.get(0).getMetadata().getPrimaryTag();
			}
		}

		return localeName;
	}
}

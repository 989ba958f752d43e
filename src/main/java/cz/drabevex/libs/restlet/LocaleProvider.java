package cz.drabevex.libs.restlet;

import java.util.Locale;

import org.restlet.Request;

/**
 * Locale of the current request: the one the subclass reads from the user, else the one chosen in
 * the "x-app-locale" cookie, else the default.
 */
public abstract class LocaleProvider {

	private final Locale defaultLocale;

	public LocaleProvider(Locale defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	/**
	 * Language tag of the current request's user, or null.
	 */
	public abstract String getCurrentUserLocale();

	public Locale getCurrentLocale() {
		Request request = Request.getCurrent();
		if (request == null) {
			return defaultLocale;
		}
		String tag = getCurrentUserLocale();
		if (tag == null) {
			tag = request.getCookies().getFirstValue("x-app-locale");
		}
		if (tag == null || tag.trim().isEmpty()) {
			return defaultLocale;
		}
		return Locale.forLanguageTag(tag.trim().replace('_', '-'));
	}
}

package cz.drabevex.sso.server.restlet;

import cz.drabevex.libs.restlet.LocaleProvider;

import java.util.List;
import java.util.Locale;

import org.restlet.Request;
import org.restlet.data.Language;
import org.restlet.data.Preference;

/**
 * {@link LocaleProvider} that falls back to the client's accepted languages when no locale cookie is set.
 */
public class KShieldLocaleProvider extends LocaleProvider {

    public KShieldLocaleProvider(Locale defaultLocale) {
        super(defaultLocale);

    }

    /**
     * Returns a locale only when no "x-app-locale" cookie is set. It uses the primary tag of the
     * first accepted language, so "de-AT" gives "de". It returns null when the cookie is present
     * or Accept-Language is empty.
     */
    @Override
    public String getCurrentUserLocale() {
        // Request.getCurrent() is only set on a thread that is handling a request.
        Request request = Request.getCurrent();
        String locale = null;
        if (request.getCookies().getFirstValue("x-app-locale") == null) {
            // get the accepted languages from the client
            List<Preference<Language>> accepted = request.getClientInfo()
                    .getAcceptedLanguages();
            if (!accepted.isEmpty()) {
                locale = accepted.get(0)
                        .getMetadata()
                        .getPrimaryTag();
            }
        }
        return locale;
    }
}

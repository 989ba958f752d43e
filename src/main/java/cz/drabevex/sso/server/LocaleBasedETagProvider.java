/*
 * Adds an http-ETag entry to a FreeMarker page model whose value is "locale-" plus the current
 * locale, e.g. locale-cs_CZ. Pages rendered for different locales therefore carry different tags.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.restlet.LocaleProvider;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

public class LocaleBasedETagProvider implements FreemarkerModelProvider {

    private final LocaleProvider localeProvider;

    public LocaleBasedETagProvider(final LocaleProvider localeProvider) {
        this.localeProvider = localeProvider;
    }

    @Override
    public void provide(final Request req, final Response resp, final SimpleHash model) {
        final String tag = localeProvider.getCurrentLocale().toString();

        model.put("http-ETag", "locale-" + tag);
    }

}

/*
 * Puts an http-ETag entry of the form locale-<current locale> into a Freemarker model, so output
 * is tagged per locale; for locale de the entry is locale-de.
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.restlet.LocaleProvider;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

/// add etag based on current locale
public class LocaleBasedETagProvider implements FreemarkerModelProvider {

    private final LocaleProvider localeProvider;

    public LocaleBasedETagProvider(LocaleProvider localeProvider) {
        this.localeProvider = localeProvider;
    }

    @Override
    public void provide(Request req, Response resp, SimpleHash model) {
        String tag = localeProvider.getCurrentLocale().toString();
        model.put("http-ETag", "locale-" + tag);
    }

}

/*
 * Derives the common page variables from the request's last path segment and the current locale.
 * It also adds the localized "messages" bundle, read through Utf8ResourceControl.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;

import freemarker.template.SimpleHash;

import java.util.Locale;
import java.util.ResourceBundle;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Common variables of every page: the requested page ("page", e.g. "whois.page"), its template
 * ("template": prefix + "whois" + suffix), the current locale ("locale", "lang") and the
 * application root path ("rootPath").
 */
public class PageModelProvider implements FreemarkerModelProvider {

	private final String templateSuffix;

	private final String templatePrefix;

	private final LocaleProvider localeProvider;

	public PageModelProvider(String templateSuffix, String templatePrefix, LocaleProvider localeProvider) {
		this.templateSuffix = templateSuffix;
		this.templatePrefix = templatePrefix;
		this.localeProvider = localeProvider;
	}

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		String page = request.getResourceRef().getLastSegment(true);
		// A path without a last segment gives an empty page, and the template is then just the
		// prefix plus the suffix.
		if (page == null) {
			page = "";
		}
		// Only the last dot is cut, e.g. "a.b.page" gives the name "a.b". A segment without a dot
		// is used whole.
		int dot = page.lastIndexOf('.');
		String name = dot == -1 ? page : page.substring(0, dot);
		// The locale is read once so that locale, lang and messages agree, e.g. "pt-BR" gives lang
		// "pt".
		Locale locale = localeProvider.getCurrentLocale();

		model.put("page", page);
		model.put("template", templatePrefix + name + templateSuffix);
		model.put("locale", locale.toLanguageTag());
		model.put("lang", locale.getLanguage());
		model.put("rootPath", RequestUtils.getRootPath(request));
		model.put("messages", ResourceBundle.getBundle("messages", locale, new Utf8ResourceControl()));
	}
}

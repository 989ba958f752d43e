/*
 * Loads FreeMarker templates from the given Configuration, always reading them as UTF-8. The
 * locale variant is chosen explicitly by the caller or taken from the LocaleProvider's current
 * locale.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.sso.services.FreemarkerService;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.util.Locale;

public class FreemarkerServiceImpl implements FreemarkerService{
	private final Configuration freemarkerConfig;

	private final LocaleProvider localeProvider;

	public FreemarkerServiceImpl(Configuration freemarkerConfig, LocaleProvider localeProvider) {
		this.freemarkerConfig = freemarkerConfig;
		this.localeProvider = localeProvider;
	}

	/**
	 * Reads the locale on every call instead of caching it, then delegates to the two-argument
	 * form.
	 */
	@Override
	public Template getTemplate(String templateName) throws IOException {
		Locale locale = localeProvider.getCurrentLocale();
		return getTemplate(templateName, locale);
	}

	@Override
	public Template getTemplate(String templateName, Locale locale) throws IOException {
		Template pageTemplate = freemarkerConfig.getTemplate(templateName, locale, "utf-8");
		return pageTemplate;
	}
}

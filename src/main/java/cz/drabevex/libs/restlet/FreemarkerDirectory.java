/*
 * Directory that catches paths ending in ".page" and renders them through a FreemarkerResource
 * whose template name replaces ".page" with ".ftl". Every other path is served as a plain file.
 * Resources are kept per page path, so the providers registered for a page serve each request to
 * it.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;

import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.resource.Directory;

/**
 * Serves the files of a directory; a "*.page" path is rendered from the template of the same name
 * with ".ftl" (e.g. "config.page" from "config.ftl") with the model providers registered for that
 * page.
 */
public class FreemarkerDirectory extends Directory {

	private static final String PAGE_EXT = ".page";

	private final LocaleProvider localeProvider;

	private final Configuration freemarkerConfig;

	private final TemplateHashModel dataModel;

	private final Map<String, FreemarkerResource> pages = new ConcurrentHashMap<>();

	public FreemarkerDirectory(Context context, String rootUri, LocaleProvider localeProvider, Configuration freemarkerConfig,
			TemplateHashModel dataModel) {
		super(context, rootUri);
		this.localeProvider = localeProvider;
		this.freemarkerConfig = freemarkerConfig;
		this.dataModel = dataModel;
	}

	public FreemarkerDirectory register(String page, FreemarkerModelProvider provider) {
		// Creates the page's resource on first registration, then adds the provider. Returns this
		// so that calls can be chained.
		pages.computeIfAbsent(page, this::newPage).register(provider);
		return this;
	}

	@Override
	public void handle(Request request, Response response) {
		// Decoded remaining part after the directory root, without the query. Keys passed to
		// register must be written the same way to be found.
		String path = request.getResourceRef().getRemainingPart(true, false);
		if (path != null && path.endsWith(PAGE_EXT)) {
			// An unregistered page gets a new, unstored resource on each request, with only the
			// common page variables.
			FreemarkerResource page = pages.get(path);
			(page != null ? page : newPage(path)).handle(request, response);
		} else {
			super.handle(request, response);
		}
	}

	private FreemarkerResource newPage(String page) {
		// Nested paths keep their folder, e.g. "admin/users.page" uses "admin/users.ftl".
		return new FreemarkerResource(page.substring(0, page.length() - PAGE_EXT.length()) + ".ftl", MediaType.TEXT_HTML,
				localeProvider, freemarkerConfig, dataModel);
	}
}

/*
 * Renders one Freemarker template for each GET or HEAD request. Each request gets a new
 * CompositeTemplateModel over the shared data model. The page variables go in first, then each
 * registered provider in registration order, so a later provider can replace an earlier value. The
 * template is looked up for the current locale and wrapped with the model in a
 * TemplateRepresentation, with an optional ETag.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.CompositeTemplateModel;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders one template for the current locale. The model of a request holds the common page
 * variables and those of the registered providers, over the application-wide data model. An
 * "http-ETag" request attribute or model entry becomes the ETag of the response.
 */
public class FreemarkerResource extends Restlet {

	private static final Logger log = LoggerFactory.getLogger(FreemarkerResource.class);

	private static final String ETAG = "http-ETag";

	private final String templateName;

	private final MediaType mediaType;

	private final LocaleProvider localeProvider;

	private final Configuration freemarkerConfig;

	private final TemplateHashModel dataModel;

	private final PageModelProvider pageModel;

	/**
	 * Copy-on-write list, so providers can be registered while requests iterate over it.
	 */
	private final List<FreemarkerModelProvider> providers = new CopyOnWriteArrayList<>();

	public FreemarkerResource(String templateName, MediaType mediaType, LocaleProvider localeProvider,
			Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this.templateName = templateName;
		this.mediaType = mediaType;
		this.localeProvider = localeProvider;
		this.freemarkerConfig = freemarkerConfig;
		this.dataModel = dataModel;
		// Empty prefix and ".ftl" suffix, so "template" is e.g. "users.ftl" for "users.page".
		this.pageModel = new PageModelProvider(".ftl", "", localeProvider);
	}

	public FreemarkerResource register(FreemarkerModelProvider provider) {
		providers.add(provider);
		return this;
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		if (!Method.GET.equals(request.getMethod()) && !Method.HEAD.equals(request.getMethod())) {
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}
		// A new model per request keeps one request's values out of another's, while keys it lacks
		// still resolve in the shared data model.
		CompositeTemplateModel model = new CompositeTemplateModel(dataModel);
		pageModel.provide(request, response, model.getModel());
		for (FreemarkerModelProvider provider : providers) {
			provider.provide(request, response, model.getModel());
		}
		Template template;
		try {
			template = freemarkerConfig.getTemplate(templateName, localeProvider.getCurrentLocale(), "utf-8");
		} catch (FileNotFoundException e) {
			// A missing template becomes 404 with its name in the status. Other read errors are
			// logged and become 500.
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "template '" + templateName + "' not found");
			return;
		} catch (IOException e) {
			log.error("failed to read template '" + templateName + "'", e);
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
			return;
		}
		TemplateRepresentation rep = new TemplateRepresentation(template, model, mediaType);
		String tag = getETag(request, model);
		if (tag != null) {
			rep.setTag(new Tag(tag));
		}
		response.setEntity(rep);
		response.setStatus(Status.SUCCESS_OK);
	}

	private String getETag(Request request, CompositeTemplateModel model) {
		// A request attribute wins over a model entry. Only the per-request hash is searched, not
		// the shared data model.
		Object tag = request.getAttributes().get(ETAG);
		if (tag == null) {
			try {
				TemplateModel tm = model.getModel().get(ETAG);
				// For a string entry, toString gives its text, e.g. a provider putting "v42"
				// yields the ETag "v42".
				tag = tm == null ? null : tm.toString();
			} catch (TemplateModelException e) {
				// An entry that cannot be read counts as no tag.
				tag = null;
			}
		}
		return tag == null ? null : tag.toString();
	}
}

/*
 * Maps exceptions raised while handling Restlet requests to HTTP statuses and builds the error
 * body sent back. toStatus turns IllegalArgumentException into 400 and AccessDeniedException into
 * 403. toRepresentation then uses the client's preferred media type to return either a JSON
 * message map from errorJSON or a FreeMarker page (error.ftl or accessDenied.ftl). Each page model
 * is built from the shared app data model plus request data from pageModel. When no throwable is
 * attached, or a template cannot be read, the default Restlet representation is returned.
 */
package cz.drabevex.sso.server;

import com.fasterxml.jackson.annotation.JsonInclude;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.freemarker.CompositeTemplateModel;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.PageModelProvider;
import cz.drabevex.sso.ex.AccessDeniedException;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.utils.ExceptionUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KShieldStatusService extends StatusService {

    private static final Logger log = LoggerFactory.getLogger(KShieldStatusService.class);

    private final Configuration freemarkerConfig;
    private final LocaleProvider localeProvider;

    /**
     * Built once in the constructor with the ".ftl" suffix and empty prefix, and asked to fill
     * request and response entries into every page model before rendering.
     */
    private final PageModelProvider pageModel;
    /**
     * Shared base data wrapped by a new CompositeTemplateModel for each rendered page.
     */
    private final TemplateHashModel appDataModel;

    public KShieldStatusService(final Configuration freemarkerConfig, final LocaleProvider localeProvider,
            final TemplateHashModel appDataModel) {
        this.freemarkerConfig = freemarkerConfig;
        this.localeProvider = localeProvider;
        this.appDataModel = appDataModel;

        this.pageModel = new PageModelProvider(".ftl", "", localeProvider);
    }

    @Override
    public Status toStatus(Throwable throwable, final Request request, final Response response) {
        // These checks run before the superclass mapping, so these two exception types get 400 and
        // 403 instead of the default status.
        if (throwable instanceof IllegalArgumentException) {
            return new Status(Status.CLIENT_ERROR_BAD_REQUEST, throwable);
        }
        if (throwable instanceof AccessDeniedException) {
            return new Status(Status.CLIENT_ERROR_FORBIDDEN, throwable);
        }
        return super.toStatus(throwable, request, response);
    }

    @Override
    public Representation toRepresentation(final Status status, final Request request, final Response response) {
        // Chosen from JSON, XML and HTML by the client's Accept header, HTML when none of them is
        // accepted. XML clients still get the HTML page, because error() only checks for JSON.
        final MediaType mediaType = getPreferredMediaType(request);

        final Throwable throwable = status.getThrowable();
        if (throwable != null) {
            if (log.isDebugEnabled()) {
                log.debug("error processing request '" + request.getResourceRef() + "' from "
                        + request.getClientInfo().getAddress() + " : " + throwable.getMessage(), throwable);
            }

            // Only here is a JSON client given the exception's localized message unchanged, even
            // when it is null; error() is not involved.
            if ((throwable instanceof AppException) && mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                return errorJSON(throwable.getLocalizedMessage());

            } else if ((throwable instanceof AppRuntimeException) || mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                // AppRuntimeException or JSON compatible media (but not app exception)
                String msg = throwable.getLocalizedMessage();
                if (msg == null) {
                    msg = "KeyShield SSO encountered error processing this request. ("
                            + ExceptionUtils.abbrev(throwable) + ")";
                }
                return error(status, msg, mediaType, request, response);

            } else if (throwable instanceof IllegalArgumentException) {
                // Reached only by clients that do not prefer JSON; a null message is replaced
                // inside error() with the generic text without the exception abbreviation.
                return error(status, throwable.getLocalizedMessage(), mediaType, request, response);

            } else if (throwable instanceof AccessDeniedException) {
                // HTML clients get the access-denied page; clients that neither branch matches
                // fall through to the default representation at the end.
                if (mediaType.isCompatible(MediaType.TEXT_HTML)) {
                    return accessDeniedPage(status, request, response);
                }
                if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                    return errorJSON(throwable.getLocalizedMessage());
                }

            } else {
                // Covers every remaining exception type for clients that do not prefer JSON.
                String msg = throwable.getLocalizedMessage();
                if (msg == null) {
                    msg = "KeyShield SSO encountered error processing this request. ("
                            + ExceptionUtils.abbrev(throwable) + ")";
                }
                return error(status, msg, mediaType, request, response);
            }
        }

        return super.toRepresentation(status, request, response);
    }

    private Representation error(final Status status, final String errorMessage, final MediaType mediaType,
            final Request request, final Response response) {

        String message = errorMessage;
        if (errorMessage == null) {
            message = "KeyShield SSO encountered error processing this request.";
        }

        // The same media type check as in the caller decides between a JSON body and the rendered
        // error page.
        if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
            return errorJSON(message);
        }

        return errorPage(status, message, request, response);
    }

    private Representation accessDeniedPage(final Status status, final Request request, final Response response) {
        try {
            final CompositeTemplateModel model = new CompositeTemplateModel(appDataModel);
            final Locale locale = localeProvider.getCurrentLocale();

            // Request data is added before the template is loaded, so the page always renders with
            // both app and request entries.
            pageModel.provide(request, response, model.getModel());

            // The locale-specific variant of the template is looked up and read as UTF-8; an
            // IOException falls back to the superclass body.
            final Template pageTemplate = freemarkerConfig.getTemplate("accessDenied.ftl", locale, "utf-8");
            return new TemplateRepresentation(pageTemplate, model, MediaType.TEXT_HTML);

        } catch (IOException e) {
            log.error("failed to read accessDenied.ftl", e);
            return super.toRepresentation(status, request, response);
        }
    }

    private Representation errorPage(final Status status, final String errorMessage, final Request request,
            final Response response) {
        try {
            final CompositeTemplateModel model = new CompositeTemplateModel(appDataModel);
            final Locale locale = localeProvider.getCurrentLocale();

            pageModel.provide(request, response, model.getModel());
            // Put after provide(), so this value replaces any errorMessage entry the provider may
            // have added.
            model.getModel().put("errorMessage", errorMessage);

            final Template pageTemplate = freemarkerConfig.getTemplate("error.ftl", locale, "utf-8");
            return new TemplateRepresentation(pageTemplate, model, MediaType.TEXT_HTML);

        } catch (IOException e) {
            log.error("failed to read error.ftl", e);
            return super.toRepresentation(status, request, response);
        }
    }

    /**
     * Produces a body of the form {"msg": ...} holding a single error message. NON_NULL is set on
     * this representation's own mapper, so null fields are left out of the output.
     */
    public static Representation errorJSON(final String errorMessage) {
        final Map<String, Object> result = new HashMap<String, Object>();
        final JacksonRepresentation<Map<String, Object>> jsonRepresentation =
                new JacksonRepresentation<Map<String, Object>>(result);

        Messages messages = new Messages();
        messages.addError(errorMessage);

        result.put("msg", messages.getMessages());

        jsonRepresentation.getObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);

        return jsonRepresentation;
    }

    public static MediaType getPreferredMediaType(final Request request) {
        final MediaType mediaType = request.getClientInfo().getPreferredMediaType(SUPPORTED_MEDIA_TYPES);
        // A client accepting only, say, image/png gets no match and is treated as HTML.
        return mediaType != null ? mediaType : MediaType.TEXT_HTML;
    }

    private static final List<MediaType> SUPPORTED_MEDIA_TYPES = Arrays.asList(new MediaType[] {
            MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_HTML
    });
}

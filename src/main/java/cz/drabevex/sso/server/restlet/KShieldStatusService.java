/*
 * Turns failures in request handling into HTTP statuses and error bodies. toStatus maps a few
 * exception types to 400 or 403. toRepresentation then unwraps the status's throwable with
 * getException and picks JSON, XML or HTML from the client's preferences. It returns a JSON
 * message map, the error.ftl or accessDenied.ftl page, or the default representation. Both pages
 * are built over the shared application data model plus page entries for the current locale.
 */
package cz.drabevex.sso.server.restlet;

import com.fasterxml.jackson.annotation.JsonInclude;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.freemarker.CompositeTemplateModel;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.PageModelProvider;
import cz.drabevex.sso.ex.AccessDeniedException;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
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

/**
 * Handles displaying user friendly error pages or messages
 */
public class KShieldStatusService extends StatusService {

    private static final Logger log = LoggerFactory.getLogger(KShieldStatusService.class);

    /**
     * Loads error.ftl and accessDenied.ftl in the current locale.
     */
    private final Configuration freemarkerConfig;

    private final LocaleProvider localeProvider;

    /**
     * Adds page-level entries to each error page model; built once in the constructor from the
     * locale provider.
     */
    private final PageModelProvider pageModel;

    /**
     * Base model each error page is layered on.
     */
    private final TemplateHashModel appDataModel;

    /**
     * Constructor with config
     *
     * @param freemarkerConfig
     * @param localeProvider
     * @param appDataModel
     */
    public KShieldStatusService(Configuration freemarkerConfig, LocaleProvider localeProvider,
                                TemplateHashModel appDataModel) {
        this.freemarkerConfig = freemarkerConfig;
        this.localeProvider = localeProvider;
        this.appDataModel = appDataModel;
        this.pageModel = new PageModelProvider(".ftl", "", localeProvider);
    }

    @Override
    public Status toStatus(Throwable throwable, Request request, Response response) {
        // IllegalArgumentException becomes 400 and AccessDeniedException 403, each keeping the
        // throwable so toRepresentation can read it back; anything else gets the default mapping.
        if (throwable instanceof IllegalArgumentException) {
            return new Status(Status.CLIENT_ERROR_BAD_REQUEST, throwable);
        } else if (throwable instanceof AccessDeniedException) {
            return new Status(Status.CLIENT_ERROR_FORBIDDEN, throwable);
        } else {
            return super.toStatus(throwable, request, response);
        }
    }

    @Override
    public Representation toRepresentation(Status status, Request request, Response response) {
        // Defaults to JSON when the client accepts none of JSON, XML and HTML.
        MediaType mediaType = getPreferredMediaType(request);
        Throwable throwable = getException(status);
        // 204 responses and statuses without a throwable skip the exception branches. Branch order
        // matters: the JSON-only checks for InvalidParamException and AppException come first, and
        // ConfigValueException always yields JSON. The branch for AppRuntimeException or a JSON
        // client then takes every remaining JSON request before the type-specific branches below.
        if (status.getCode() != Status.SUCCESS_NO_CONTENT.getCode() && throwable != null) {
            if (log.isDebugEnabled()) {
                // Logged only at debug level, with the request URI and client address.
                log.debug("error processing request '" + request.getResourceRef() + "' from "
                        + request.getClientInfo().getAddress() + " : " + throwable.getMessage(), throwable);
            }
            // Example: a JSON client whose request failed with an InvalidParamException gets a
            // message list with the parameter name attached as key; the same exception for an HTML
            // client drops to the later branches.
            if (throwable instanceof InvalidParamException
                    && mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                // return user friendly error for user
                InvalidParamException e = (InvalidParamException) throwable;
                return errorJSON(e.getParamName(), e.getMessage());
            } else if (throwable instanceof AppException
                    && mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                return errorJSON(throwable.getLocalizedMessage());
            } else if (throwable instanceof ConfigValueException) {
                ConfigValueException e = (ConfigValueException) throwable;
                return errorJSON(e.getKey(), e.getMessage());
            } else if (throwable instanceof AppRuntimeException
                    || mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                // A null localized message is replaced by a generic text naming the abbreviated
                // exception.
                String msg = throwable.getLocalizedMessage();
                if (msg == null) {
                    msg = "KeyShield SSO encountered error processing this request. ("
                            + ExceptionUtils.abbrev(throwable) + ")";
                }
                return error(status, msg, mediaType, request, response);

            } else if (throwable instanceof IllegalArgumentException) {
                // Reached only by non-JSON clients, so error renders the HTML error page.
                return error(status, throwable.getLocalizedMessage(), mediaType, request, response);
            } else if (throwable instanceof AccessDeniedException) {
                if (mediaType.isCompatible(MediaType.TEXT_HTML)) {
                    return accessDeniedPage(status, request, response);
                } else if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
                    return errorJSON(throwable.getLocalizedMessage());
                }
            } else {
                String msg = throwable.getLocalizedMessage();
                if (msg == null) {
                    msg = "KeyShield SSO encountered error processing this request. ("
                            + ExceptionUtils.abbrev(throwable) + ")";

                }
                return error(status, msg, mediaType, request, response);
            }
        }
        // Also reached when no throwable is set; a 404 then gets a message naming the original
        // URL.
        if (status.getCode() == 404) {
            return error(status, "Requested URL '" + request.getOriginalRef().toString() + "' was not found!",
                    mediaType, request, response);
        }
        return super.toRepresentation(status, request, response);
    }

    /**
     * Unwraps one level only. When the status throwable is a RuntimeException or
     * AppRuntimeException whose direct cause is a ConfigValueException or InvalidParamException,
     * the cause is used, so its key or parameter name reaches the client. Example: a
     * RuntimeException wrapping an InvalidParamException is handled as the InvalidParamException.
     */
    private Throwable getException(Status status) {
        Throwable e = status.getThrowable();
        if (e instanceof RuntimeException || e instanceof AppRuntimeException) {
            Throwable cause = e.getCause();
            if (cause instanceof ConfigValueException || cause instanceof InvalidParamException) {
                e = cause;
            }
        }
        return e;
    }

    private Representation error(Status status, String errorMessage, MediaType mediaType, Request request,
                                 Response response) {
        // A null message becomes a generic text; JSON-compatible clients then get errorJSON, all
        // others the HTML error page.
        String message = errorMessage;
        if (errorMessage == null) {
            message = "KeyShield SSO encountered error processing this request.";
        }
        if (mediaType.isCompatible(MediaType.APPLICATION_JSON)) {
            return errorJSON(message);
        } else {
            return errorPage(status, message, request, response);
        }
    }

    private Representation accessDeniedPage(Status status, Request request, Response response) {

        // handle application errors by user-friendly error page
        try {
            // A new composite model is made per call over the shared data model, and page entries
            // go into its own map.
            CompositeTemplateModel model = new CompositeTemplateModel(appDataModel);
            Locale locale = localeProvider.getCurrentLocale();
            pageModel.provide(request, response, model.getModel());
            Template pageTemplate = freemarkerConfig.getTemplate("accessDenied.ftl", locale, "utf-8");
            return new TemplateRepresentation(pageTemplate, model, MediaType.TEXT_HTML);
        } catch (IOException e) {
            log.error("failed to read accessDenied.ftl", e);
            // If the template cannot be read, the failure is logged and the default status
            // representation is returned instead.
            return super.toRepresentation(status, request, response);
        }
    }

    private Representation errorPage(Status status, String errorMessage, Request request, Response response) {

        // handle application errors by user-friendly error page
        try {

            CompositeTemplateModel model = new CompositeTemplateModel(appDataModel);
            Locale locale = localeProvider.getCurrentLocale();
            pageModel.provide(request, response, model.getModel());

            model.getModel().put("errorMessage", errorMessage);
            // appPath drops one trailing slash: a root path of /sso/ becomes /sso, and / becomes
            // an empty string.
            String appPath = request.getRootRef().getPath();
            if (appPath.endsWith("/")) {
                appPath = appPath.substring(0, appPath.length() - 1);
            }
            model.getModel().put("appPath", appPath);

            Template pageTemplate = freemarkerConfig.getTemplate("error.ftl", locale, "utf-8");

            return new TemplateRepresentation(pageTemplate, model, MediaType.TEXT_HTML);

        } catch (IOException e) {
            log.error("failed to read error.ftl", e);
            return super.toRepresentation(status, request, response);
        }
    }

    /**
     * Builds a map with a single msg entry holding the error message list; null fields are left
     * out of the JSON. Public and static, it is usable without a service instance.
     */
    public static Representation errorJSON(String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        JacksonRepresentation<java.util.Map<String, Object>> jsonRepresentation;
        jsonRepresentation = new JacksonRepresentation<Map<String, Object>>(result);
        Messages messages = new Messages();
        messages.addError(errorMessage);
        result.put("msg", messages.getMessages());
        jsonRepresentation.getObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return jsonRepresentation;
    }

    /**
     * Like the single-message form, but the error is also tagged with the key, such as a parameter
     * name or configuration key, letting a client tie it to one field.
     */
    private static JacksonRepresentation<Map<String, Object>> errorJSON(String key, String message) {
        Map<String, Object> result = new HashMap<>();
        JacksonRepresentation<Map<String, Object>> jsonRepresentation = new JacksonRepresentation<Map<String, Object>>(
                result);
        Messages messages = new Messages();
        messages.addError(key, message).addKey(key);
        result.put("msg", messages.getMessages());
        jsonRepresentation.getObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return jsonRepresentation;
    }

    /**
     * Returns the client's preferred media type among the supported ones, JSON by default
     */
    public static MediaType getPreferredMediaType(Request request) {
        // The client's Accept preferences pick among SUPPORTED_MEDIA_TYPES.
        MediaType ret = request.getClientInfo().getPreferredMediaType(SUPPORTED_MEDIA_TYPES);
        if (ret == null) {
            ret = MediaType.APPLICATION_JSON;
        }
        return ret;
    }

    /**
     * Read only at request time, so declaring it after the method that uses it does not affect
     * static initialization.
     */
    private static final List<MediaType> SUPPORTED_MEDIA_TYPES = Arrays.asList(MediaType.APPLICATION_JSON,
            MediaType.APPLICATION_XML, MediaType.TEXT_HTML);
}

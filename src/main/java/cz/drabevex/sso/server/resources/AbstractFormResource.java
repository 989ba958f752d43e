package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;

import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * A form resource: GET answers the form (definition and current values) built by onFormRequested,
 * POST puts the posted values into that form, validates them and passes the form to onFormReceived.
 * A form that fails validation is refused with the validators' messages, as ConfigResource does.
 */
public abstract class AbstractFormResource extends APIResourceBase {

    /**
     * Builds the form; data are the query parameters of a GET or the posted values.
     */
    protected abstract Config onFormRequested(Map<String, Object> data)
            throws InvalidParamException, ConfigValueFormatException, ConfigValueException;

    protected abstract Representation onFormReceived(Config form) throws AppException;

    @Get
    public Representation getForm() throws InvalidParamException, ConfigValueException {
        Map<String, Object> data = new TreeMap<String, Object>(getQuery().getValuesMap());
        return formRepresentation(onFormRequested(data));
    }

    @Post
    public Representation postForm(TreeMap<String, Object> values) throws AppException, ConfigValueException {
        Config form = onFormRequested(values);
        String formKey = getFormKey(form);
        if (!form.validate(formKey, new ConfigValues(form, values), messages)) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "validation error");
            return jsonResult();
        }
        form.set(formKey, new ConfigValues(form, values), messages);
        return onFormReceived(form);
    }
}

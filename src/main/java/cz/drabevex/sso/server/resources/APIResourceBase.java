package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.StringTransformer;
import cz.drabevex.sso.services.AbstractServiceProvider;
import cz.drabevex.sso.services.KShieldUser;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.RoleService;
import cz.drabevex.sso.services.impl.RoleServiceImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.MediaType;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

/**
 * Base of the admin JSON resources: the answer is the "result" map with the gathered "messages"
 * under "msg".
 */
public abstract class APIResourceBase extends ServerResource {

    private static final JsonFactory jsonFactory = new MappingJsonFactory();

    protected final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

    protected final Map<String, Object> result = new TreeMap<>();

    protected final Messages messages = new Messages();

    protected Representation jsonResult() {
        result.put("msg", messages.getMessages());
        return new JacksonRepresentation<Map<String, Object>>(result);
    }

    /**
     * The form as {"form": definition, "values": {key: value}, "msg": [...]}; hidden values are
     * left out.
     */
    protected Representation formRepresentation(Config form) {
        StringWriter out = new StringWriter(4000);
        try (JsonGenerator gen = jsonFactory.createGenerator(out)) {
            String formKey = getFormKey(form);
            gen.writeStartObject();
            gen.writeFieldName("form");
            JsonUtils.writeFormDefinition(gen, form, StringTransformer.IDENTITY, formKey);
            gen.writeObjectFieldStart("values");
            JsonUtils.writeValues(gen, form.getSection(formKey).getValues(), StringTransformer.IDENTITY, false);
            gen.writeEndObject();
            gen.writeObjectField("msg", messages.getMessages());
            gen.writeEndObject();
        } catch (IOException e) {
            throw new ResourceException(e);
        }
        return new StringRepresentation(out.toString(), MediaType.APPLICATION_JSON);
    }

    /**
     * Key of the form's (first) section.
     */
    protected String getFormKey(Config form) {
        return form.getSections().get(0).getKey();
    }

    protected String getRequestIP() {
        return getClientInfo().getUpstreamAddress();
    }

    /**
     * The user of the request with the rights given in the configuration. A request let in without
     * authentication (no web password set, the configuration editor) acts as the built-in admin.
     */
    protected KShieldUser getRequestUser() {
        User user = getClientInfo().getUser();
        String login = user != null ? user.getIdentifier() : "admin";
        AbstractServiceProvider services = locator.getSSOServiceProvider();
        RoleService roleService = services != null ? services.getRoleService() : new RoleServiceImpl(locator.getConfig());
        return roleService.getUser(login);
    }
}

/*
 * REST handlers for directory groups: DELETE removes the entry named by the id route attribute,
 * POST creates a group and PUT updates one from a JSON body. POST and PUT share one path. fromJSON
 * parses the body into a map, groupForm defines the accepted fields, the Config form validates and
 * stores them, and readGroup turns the stored values into a Group for ApacheDSUtils. Each
 * successful change answers with the combined, sorted user and group listing from
 * DSUsersResource.listUsers, so the client can refresh its whole view from one response. Failures
 * answer with status 500 and a JSON map whose msg key holds the collected messages.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.apacheds.ApacheDSUtils;
import cz.drabevex.apacheds.Group;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.sso.services.ApacheDSService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class DSGroupResource extends ServerResource {
	private static final String USER_FORM = "user-form";
	/**
	 * One mapper shared by all instances, used only to read request bodies in fromJSON.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
	Config cfg = locator.getConfig();
	
	@Delete
	public Representation removeGroup() {
		Messages msgs = new Messages();
		
		// The id route attribute holds the group name; null means the route did not supply one,
		// and that case is answered as api misuse below.
		String groupName = (String) getRequest().getAttributes().get("id");
		
   		if (groupName != null) {
   			// Percent-escapes are decoded, as in DSUserResource.
   			groupName = Reference.decode(groupName);
   			ApacheDSService ads = locator.getApacheDS();
   			
   			try {
   				// The decoded name is passed with the ou=users base. An invalid name raises
   				// LdapInvalidDnException and other directory failures raise LdapException; both
   				// end in the error response below.
   				ApacheDSUtils.removeUser(ads.getAdminSession(), "ou=users", groupName);
				
				// On success the response is the full listing, and any messages collected so far
				// travel in its msg key.
				return DSUsersResource.listUsers(new TreeMap<String, Object>(), msgs);
				
			} catch (LdapInvalidDnException e) {
				msgs.addError(e.getMessage());
			} catch (LdapException e) {
				msgs.addError(e.getMessage());
			}
   			
   		} else {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "api misuse");
			msgs.addError("api misuse");
		}
		
		// Reached after any failure; the messages go out as one JSON map under msg.
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("msg", msgs.getMessages());
		 
		// Set on every failure path, so it replaces the api misuse reason set above while the
		// status stays 500.
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
	
	@Post
	public Representation newGroup(final JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException, JsonMappingException, IOException, ConfigValueFormatException, ConfigValueException {
		Messages msgs = new Messages();
		// Malformed JSON throws out of the handler before any validation runs.
		Map<String, Object> data = fromJSON(entity);
		
		Config formDef = groupForm();
		ConfigValues formData = new ConfigValues(formDef, data);
		
		// validate records problems in msgs and returns false, which leads to returnFailed. Only a
		// passing form is stored with set, and init is called before readGroup reads the values.
		if (formDef.validate(USER_FORM, formData, msgs)) {
			formDef.set(USER_FORM, formData, msgs);
			formDef.init();
			
			Group group = readGroup(formDef);
			
			try {
				ApacheDSService ads = KeyShieldServiceLocator.getInstance().getApacheDS();
				// Creates the entry under ou=users; any directory error surfaces as LdapException
				// and is reported under the err key.
				ApacheDSUtils.addGroup(ads.getAdminSession(), "ou=users", group);
				
				return DSUsersResource.listUsers(new TreeMap<String,Object>(), msgs);
			} 
			catch (LdapException e) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
				msgs.addError("err", e.getMessage());
			}
			
			// returnFailed sets the reason to 'user validation failed', replacing the 'err' set in
			// the catch; the status stays 500.
			return returnFailed(msgs);
		} else {
			return returnFailed(msgs);
		}
	}

	/**
	 * Builds a Group from the stored form: the name comes from the required field, and the
	 * description may be absent. The members are collected by getCaseExactValueSet from the
	 * multivalue member field.
	 */
	public Group readGroup(Config formDef) {
		Group group = new Group(formDef.get("name"));
		group.setDescription(formDef.get("description"));
		group.setMember(formDef.getCaseExactValueSet("member"));
		
		return group;
	}
	
	@Put
	public Representation saveGroup(final JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException, JsonMappingException, IOException, ConfigValueFormatException, ConfigValueException {
		Map<String, Object> data = fromJSON(entity);
		Messages msgs = new Messages();
		Config formDef = groupForm();
		ConfigValues formData = new ConfigValues(formDef, data);
		
		if (formDef.validate(USER_FORM, formData, msgs)) {
			formDef.set(USER_FORM, formData, msgs);
			formDef.init();
			
			ApacheDSService ds = locator.getApacheDS();
			Group group = readGroup(formDef);
			
			try {
				// Writes the group built from the form to its entry under ou=users.
				ApacheDSUtils.updateGroup(ds.getAdminSession(), "ou=users", group);
				
				return DSUsersResource.listUsers(new TreeMap<String,Object>(), msgs);
			} 
			catch (LdapException e) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
				msgs.addError("err", e.getMessage());
			}
			
			// After an update failure the listing is still returned. listUsers sets no status, so
			// the 500 from the catch stays and the error sits in msg.
			return DSUsersResource.listUsers(new TreeMap<String,Object>(), msgs);
		} else {
			return returnFailed(msgs);
		}
	}
	
	@SuppressWarnings("resource")
	public Map<String, Object> fromJSON(final JacksonRepresentation<Map<String, Object>> entity) throws IOException, JsonParseException, JsonMappingException {
		// The anonymous TypeReference keeps the generic type at runtime, so Jackson builds a
		// TreeMap and the fields come back sorted by key.
		TypeReference<TreeMap<String, Object>> typeRef = new TypeReference<TreeMap<String, Object>>() {};
		
		// try-with-resources closes the entity stream even when parsing throws.
		try (InputStream entityStream = entity.getStream()) {
			Map<String, Object> data = objectMapper.readValue(entityStream, typeRef);
			return data;
		}
	}
	
	/**
	 * Wraps the messages in a msg map and marks the response 500. It is used for validation
	 * failures and, in newGroup, for directory errors too.
	 */
	public Representation returnFailed(Messages msgs) {
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("msg", msgs.getMessages());
		 
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "user validation failed");
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
	
	/**
	 * Defines the accepted group fields in one section named by USER_FORM. name is required and
	 * description optional; member is optional and multivalued, so it may hold several entries.
	 */
	private Config groupForm() {
		Config form = new Config();
		ConfigSection sec = form.newSection(USER_FORM);
		sec.add("name").setRequired();
		sec.add("description").setOptional();
		sec.add("member").setOptional().setMultivalue();
		
		return form;
	}
}

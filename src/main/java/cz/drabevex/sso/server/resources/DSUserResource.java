/*
 * REST handlers for single directory users: GET returns one user as JSON, DELETE removes one, and
 * PUT updates or POST creates one from a JSON body. For GET and DELETE, the id route attribute
 * names the user and is percent-decoded before use. PUT and POST parse the body with fromJSON and
 * check it against the userForm definition. They then map the stored values to a User with
 * readUser and pass the password to ApacheDSUtils as a separate argument. Successful changes
 * answer with DSUsersResource.listUsers, the combined sorted listing of users and groups; failures
 * answer with status 500 and a msg list.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.apacheds.ApacheDSUtils;
import cz.drabevex.apacheds.User;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.sso.services.ApacheDSService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class DSUserResource extends ServerResource {
	/**
	 * Shared by all instances and used only for parsing request bodies.
	 */
	private final static ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Name of the single form section that holds the user fields.
	 */
	private static final String USER_FORM = "user-form";

	private final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
	
	@Get
	public Representation getUser() {
		Messages msgs = new Messages();
		
		// Null when the route carries no id; that case is answered as api misuse.
		String userName = (String) getRequest().getAttributes().get("id");
		
   		if (userName != null) {
   			ApacheDSService ds = locator.getApacheDS();
   			
   			try {
   				// Here the id is decoded first, as in removeUser. The
   				// User is serialized by Jackson as is.
   				User user = ApacheDSUtils.readUser(ds.getAdminSession(), "ou=users", Reference.decode(userName));
				// Success returns only this user, not the full listing that the changing methods
				// return.
				return new JacksonRepresentation<User>(user);
				
			} catch (LdapInvalidDnException e) {
				msgs.addError(e.getMessage());
			} catch (LdapException e) {
				msgs.addError(e.getMessage());
			}
   			
   		} else {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "api misuse");
			msgs.addError("api misuse");
		}
		
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("msg", msgs.getMessages());
		 
		// Replaces the api misuse reason with err on every failure path; the status is 500 either
		// way.
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
	
	@Delete
	public Representation removeUser() {
		Messages msgs = new Messages();
		
		String userName = (String) getRequest().getAttributes().get("id");
		
   		if (userName != null) {
   			// Decoding turns percent-escapes from the URL back into characters, for example %20
   			// into a space, before the name is passed to the directory.
   			userName = Reference.decode(userName);
   			
   			ApacheDSService ads = locator.getApacheDS();
   			
   			try {
   				ApacheDSUtils.removeUser(ads.getAdminSession(), "ou=users", userName);
				
				// listUsers sets no status, so a successful delete answers with the listing and
				// the default status.
				return DSUsersResource.listUsers(new TreeMap<String,Object>(), msgs);
				
			} catch (LdapInvalidDnException e) {
				msgs.addError(e.getMessage());
			} catch (LdapException e) {
				msgs.addError(e.getMessage());
			}
   			
   		} else {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "api misuse");
			msgs.addError("api misuse");
		}
		
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("msg", msgs.getMessages());
		 
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
	
	@Put
	public Representation saveUser(final JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException, JsonMappingException, IOException, ConfigValueFormatException, ConfigValueException {
		// The body is parsed before anything else; malformed JSON throws out of the method.
		Map<String, Object> data = fromJSON(entity);
		Messages msgs = new Messages();
		
		// false selects the edit rules, where the password check is wrapped in conditional
		// validators (see userForm).
		Config formDef = userForm(false);
		ConfigValues formData = new ConfigValues(formDef, data);
		
		if (formDef.validate(USER_FORM, formData, msgs)) {
			formDef.set(USER_FORM, formData, msgs);
			formDef.init();
			
			// Read before readUser because the password is not part of User; it goes to updateUser
			// as its own argument. The form marks it optional, so it may be absent here.
			String userPassword = formDef.get("password");
			
			ApacheDSService ds = locator.getApacheDS();
			
			User user = readUser(formDef);
			
			try {
				// A NoSuchAlgorithmException from this call is reported under the password key,
				// and directory errors under err.
				ApacheDSUtils.updateUser(ds.getAdminSession(), "ou=users", user, userPassword);
				return DSUsersResource.listUsers(new TreeMap<String,Object>(), msgs);
				
			} catch (NoSuchAlgorithmException e) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
				msgs.addError("password", e.getMessage());
			} catch (LdapException e) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
				msgs.addError("err", e.getMessage());
			} 

			// Failed updates still return the listing; the 500 set in the catch stays because
			// listUsers sets no status.
			return DSUsersResource.listUsers(new TreeMap<String,Object>(), msgs);
		} else {
			return returnFailed(msgs);
		}
	}
	
	
	/**
	 * Copies the stored form values into a User, leaving password and repeatPassword out.
	 * accountDisabled is read as a boolean from the field that userForm registers with false.
	 */
	public User readUser(Config formDef) {
		User user = new User(formDef.get("name"));
		user.setDisplayName(formDef.get("displayName"));
		user.setMail(formDef.get("mail"));
		user.setGivenName(formDef.get("givenName"));
		user.setSn(formDef.get("sn"));
		user.setDescription(formDef.get("description"));
		user.setAccountDisabled(formDef.getBoolean("accountDisabled"));
		
		return user;
	}

	@Post
	public Representation newUser(final JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException, JsonMappingException, IOException, ConfigValueFormatException, ConfigValueException {
		Messages msgs = new Messages();
		
		Map<String, Object> data = fromJSON(entity);
		Config formDef = userForm(true);
		ConfigValues formData = new ConfigValues(formDef, data);
		
		// Validation failures leave their messages in msgs and go to returnFailed.
		if (formDef.validate(USER_FORM, formData, msgs)) {
			formDef.set(USER_FORM, formData, msgs);
			formDef.init();
			
			// A new user's password is passed to addUser beside the User rather than inside it.
			String userPassword = formDef.get("password");
			User user = readUser(formDef);
			
			try {
				ApacheDSService ads = KeyShieldServiceLocator.getInstance().getApacheDS();
				ApacheDSUtils.addUser(ads.getAdminSession(), "ou=users", user, userPassword);
				
				return DSUsersResource.listUsers(new TreeMap<String,Object>(), msgs);
			} catch (NoSuchAlgorithmException e) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
				msgs.addError("password", e.getMessage());
			} catch (LdapException e) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
				msgs.addError("err", e.getMessage());
			} 
			
			// Unlike saveUser, a failed create answers without the listing. returnFailed replaces
			// the err reason with its own and keeps status 500.
			return returnFailed(msgs);
		} else {
			return returnFailed(msgs);
		}
	}
	
	/**
	 * Both modes share the same fields: name and sn are required and the rest are optional. A new
	 * user always gets PasswordChangeValidator on password and repeatPassword. An edit gets the
	 * same check inside two negated ConditionalValidators, keyed on the empty string for each
	 * field and chained by ValidatorChain.
	 */
	private Config userForm(boolean newUser) {
		Config form = new Config();
		ConfigSection sec = form.newSection(USER_FORM);
		sec.add("name").setRequired();
		sec.add("displayName").setOptional();
		sec.add("sn").setRequired();
		sec.add("givenName").setOptional();
		sec.add("mail").setOptional();
		sec.add("description").setOptional();
		// Registered with the value false, unlike the other fields, which carry required or
		// optional markers.
		sec.add("accountDisabled", false);
		sec.add("password").setOptional();
		sec.add("repeatPassword").setOptional();
		
		if (newUser)
			sec.addValidator(new PasswordChangeValidator("password", "repeatPassword"));
		else
			sec.addValidator(new ValidatorChain(new ConfigValidator[] {
					new ConditionalValidator("password", "", new PasswordChangeValidator("password", "repeatPassword")).negate(),
					new ConditionalValidator("repeatPassword", "", new PasswordChangeValidator("password", "repeatPassword")).negate()
			}));
		
		return form;
	}
	
	@SuppressWarnings("resource")
	public Map<String, Object> fromJSON(final JacksonRepresentation<Map<String, Object>> entity) throws IOException, JsonParseException, JsonMappingException {
		// The TypeReference fixes the result type to TreeMap, so keys come back sorted.
		TypeReference<TreeMap<String, Object>> typeRef = new TypeReference<TreeMap<String, Object>>() {};
		
		// The stream is closed by try-with-resources even if Jackson throws.
		try (InputStream entityStream = entity.getStream()) {
			Map<String, Object> data = objectMapper.readValue(entityStream, typeRef);
			return data;
		}
	}
	
	/**
	 * Packs the messages under msg, sets status 500 with the reason 'user validation failed' and
	 * returns them as JSON.
	 */
	public Representation returnFailed(Messages msgs) {
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("msg", msgs.getMessages());
		 
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "user validation failed");
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
}

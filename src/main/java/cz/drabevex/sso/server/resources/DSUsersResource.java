/*
 * Lists every directory user and group and resets the directory database. The static listUsers
 * builds the combined listing, and the single-user and group resources reuse it as the reply after
 * each change. The GET handler wraps it and adds status 500 when errors were collected. Reading
 * users or groups never throws out: a failure becomes an error message and an empty list, so a
 * listing may be partial. DELETE with action=reset-db resets the database through the application
 * and then answers with a fresh listing.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.apacheds.ApacheDSUtils;
import cz.drabevex.apacheds.Group;
import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.apacheds.User;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.services.ApacheDSService;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class DSUsersResource extends ServerResource {
	private final static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Orders entries by getName with String.compareTo, which is case-sensitive: 'Bob' sorts before
	 * 'alice' because upper-case letters come first.
	 */
	private final static Comparator<LDAPObject> cmp = new Comparator<LDAPObject>() {
		@Override
		public int compare(LDAPObject o1, LDAPObject o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};
	
	/**
	 * Used by resetDb to reach the application and the directory service; the static methods fetch
	 * the locator themselves.
	 */
	private final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
	
	@Get
	public Representation listUsers() {
		TreeMap<String, Object> result = new TreeMap<String, Object>(); 
		
		Messages messages = new Messages();
		Representation resp = listUsers(result, messages);
		
		// The static listUsers never sets a status, so the GET handler checks the messages itself;
		// messages of other severities leave the status unchanged.
		if (messages.contains(Message.Severity.ERROR))
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
		
		return resp;
	}
	
	/**
	 * Fills the caller's map in place, writing msg and users and replacing any values already
	 * under those keys. Because the caller's Messages is used, errors the caller recorded earlier
	 * appear in the listing's msg alongside read errors.
	 */
	public static Representation listUsers(TreeMap<String, Object> result, Messages messages) {
		List<User> users = readUsers(messages);
		List<Group> groups = readGroups(messages);
		
		Collections.sort(users, cmp);
		Collections.sort(groups, cmp);
		
		// Sized for both lists. Groups go first, then users, each block sorted by name: with
		// groups staff and admins and users bob and amy, the result is admins, staff, amy, bob.
		List<LDAPObject> all = new ArrayList<LDAPObject>((users.size() + groups.size()));
		all.addAll(groups);
		all.addAll(users);
		
		result.put("msg", messages.getMessages());
		result.put("users", all);
		
		return new JacksonRepresentation<Map<String, Object>>(result);
	}

	public static List<User> readUsers(Messages messages) {
		List<User> users = new ArrayList<>();
		
		try {
			ApacheDSService ads = KeyShieldServiceLocator.getInstance().getApacheDS();
			// The empty string is passed as the third argument of getUsers. Any Exception, not
			// only directory errors, becomes an error message, and the empty list is kept.
			users = ApacheDSUtils.getUsers(ads.getAdminSession(), "ou=users", "");	
			
		} catch (Exception e) {
			messages.addError(e.getMessage());
		} 
		
		return users;
	}
	
	public static List<Group> readGroups(Messages messages) {
		List<Group> groups = new ArrayList<>();
		
		try {
			ApacheDSService ads = KeyShieldServiceLocator.getInstance().getApacheDS();
			// As in readUsers, a failure yields an empty group list plus an error message instead
			// of an exception.
			groups = ApacheDSUtils.getGroups(ads.getAdminSession(), "ou=users", "");	
			
		} catch (Exception e) {
			messages.addError(e.getMessage());
		} 
		
		return groups;
	}
	
	@SuppressWarnings("resource")
	public Map<String, Object> fromJSON(final JacksonRepresentation<Map<String, Object>> entity) throws IOException, JsonParseException, JsonMappingException {
		// The TypeReference keeps the TreeMap type at runtime, so Jackson builds a sorted map.
		TypeReference<TreeMap<String, Object>> typeRef = new TypeReference<TreeMap<String, Object>>() {};
		
		try (InputStream entityStream = entity.getStream()) {
			Map<String, Object> data = objectMapper.readValue(entityStream, typeRef);
			return data;
		}
	}
	
	/**
	 * Reply for failures: status 500 with the reason 'user validation failed' and the messages
	 * under msg.
	 */
	public Representation returnFailed(Messages msgs) {
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("msg", msgs.getMessages());
		 
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "user validation failed");
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
	
	@Delete
	public Representation resetDb() {
		Messages msgs = new Messages();
		
		// Only the query string selects the action; the request body is not read.
		Form queryParams = getReference().getQueryAsForm();
   		String action = queryParams.getFirstValue("action");
   		
   		// Any other or absent action value is treated as api misuse, so a DELETE without
   		// ?action=reset-db changes nothing.
   		if ("reset-db".equals(action)) {
   			KShieldApplicationInterface server = locator.getApplication();
   			
   			ApacheDSService ads = locator.getApacheDS();
   			// The reset runs only while the directory service is started. Otherwise nothing is
   			// reset, no message is added, and the listing below is still returned.
   			if (ads.getDS().isStarted())
   				server.resetApacheDSDatabase(msgs);
   			
   			// If the reset reported errors, the messages are returned without a listing.
   			if (msgs.contains(Message.Severity.ERROR))
   				return returnFailed(msgs);
   			
			return listUsers(new TreeMap<String,Object>(), msgs);
   		} else {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "api misuse");
			msgs.addError("api misuse");
		}
		
		Map<String, Object> result = new TreeMap<String, Object>();
		result.put("msg", msgs.getMessages());
		 
		// Replaces the api misuse reason with err; the status is 500 either way.
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "err");
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
}

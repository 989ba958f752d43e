/*
 * Read-only directory entry built from a Graph user. The DN comes from the connector's conversion
 * and the uid from the principal name. Other properties are copied into an attribute map that
 * getOptional reads by name. Static helpers build the same kind of null-free attribute map for
 * users and groups.
 */
package cz.drabevex.sso.services.impl.azure;

import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;

import cz.drabevex.sso.services.DirectoryEntry;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class AzureDirectoryEntry implements DirectoryEntry {

	private final String dn;
	private String uid;
	private String guid;
	private boolean enabled;

	/**
	 * Holds only non-null properties, so a missing key and an unset property both read as null.
	 */
	private final Map<String, Object> attributes;
	private final GraphServiceClient<Request> client;

	private final AzureAdConnector connector;

	public AzureDirectoryEntry(User user, GraphServiceClient<Request> client, AzureAdConnector azureAdConnector) {
		this.dn = AzureAdConnector.toUserDn(user);
		this.uid = toUid(user);
		// The map must be filled before the GUID is read. The GUID is looked up here under the
		// attribute name the connector configures, e.g. if that name is 'id' the GUID is user.id.
		this.attributes = getUserAttributes(user);
		this.guid = getOptional(azureAdConnector.getGUIDAttribute());
		// accountEnabled is unboxed, so the user must be loaded with that property set.
		this.enabled = user.accountEnabled;
		this.client = client;
		this.connector = azureAdConnector;
	}

	/**
	 * Takes the part before the first '@', e.g. 'user1@domain' gives 'user1'; a name without '@'
	 * is used whole. userPrincipalName must be non-null.
	 */
	private String toUid(User user) {
		int at = user.userPrincipalName.indexOf('@');
		if (at != -1) {
			return user.userPrincipalName.substring(0, at);
		} else {
			return user.userPrincipalName;
		}
	}

	@Override
	public String getDN() {
		return dn;
	}

	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public String getGuid() {
		return guid;
	}

	@Override
	public String getOptional(String attribute) {
		Object values = attributes.get(attribute);
		if (values != null) {
			// Multi-valued properties such as otherMails or businessPhones come back as the list's
			// toString, not as a single value.
			return values.toString();
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public static Map<String, Object> getUserAttributes(User user) {
		Map<String, Object> attributes = new HashMap<>();
		addattribute(attributes, "id", user.id);
		addattribute(attributes, "displayName", user.displayName);
		addattribute(attributes, "givenName", user.givenName);
		addattribute(attributes, "surname", user.surname);
		addattribute(attributes, "mail", user.mail);
		addattribute(attributes, "otherMails", user.otherMails);
		addattribute(attributes, "userPrincipalName", user.userPrincipalName);
		addattribute(attributes, "jobTitle", user.jobTitle);
		addattribute(attributes, "businessPhones", user.businessPhones);
		addattribute(attributes, "mobilePhone", user.mobilePhone);
		addattribute(attributes, "officeLocation", user.officeLocation);
		addattribute(attributes, "preferredLanguage", user.preferredLanguage);
		addattribute(attributes, "aboutMe", user.aboutMe);
		addattribute(attributes, "city", user.city);
		addattribute(attributes, "country", user.country);
		addattribute(attributes, "department", user.department);
		addattribute(attributes, "postalCode", user.postalCode);
		addattribute(attributes, "employeeId", user.employeeId);
		addattribute(attributes, "employeeType", user.employeeType);
		addattribute(attributes, "mailNickname", user.mailNickname);
		addattribute(attributes, "ageGroup", user.ageGroup);
		addattribute(attributes, "mobilePhone", user.mobilePhone);
		addattribute(attributes, "preferredLanguage", user.preferredLanguage);
		return attributes;
	}

	/**
	 * Null values are skipped, so every key in the map has a value.
	 */
	public static void addattribute(Map<String, Object> attributes, String key, Object value) {
		if (value != null) {
			attributes.put(key, value);
		}
	}

	/**
	 * Groups carry only id, displayName and mail.
	 */
	public static Map<String, Object> getGroupAttributes(Group group) {
		Map<String, Object> attributes = new HashMap<>();
		addattribute(attributes, "id", group.id);
		addattribute(attributes, "displayName", group.displayName);
		addattribute(attributes, "mail", group.mail);
		return attributes;
	}

}

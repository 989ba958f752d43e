/*
 * Static helpers use an ApacheDS CoreSession to create, read, update and delete user entries
 * (inetOrgPerson) and group entries (groupOfNames) that sit directly under a container DN and are
 * named cn=<name> by userDn. Passwords go through hashPassword before they reach userPassword, and
 * a disabled account is marked by a fixed employeeType value. grantAccessRights turns the
 * container into an access control specific area and adds a subentry carrying ACI text built by
 * the get*ACI methods. The update methods first look up the current entry, so a blank field
 * becomes a removal only when the attribute exists, then send every change in one modify call.
 */
package cz.drabevex.apacheds;

import com.google.common.base.Charsets;

import cz.drabevex.libs.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.constants.LdapSecurityConstants;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchAttributeException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.filter.FilterParser;
import org.apache.directory.api.ldap.model.message.AliasDerefMode;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.password.PasswordUtil;
import org.apache.directory.server.core.api.CoreSession;
import org.apache.directory.server.core.api.filtering.EntryFilteringCursor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApacheDSUtils {

	private static final Logger log = LoggerFactory.getLogger(ApacheDSUtils.class);

	/**
	 * The one name hashPassword sends to PasswordUtil; every other name except "PLAIN TEXT" goes
	 * to MessageDigest. setUserAttributes and updateUser always hash with it.
	 */
	public static final String DEFAULT_PASSWORD_ALGORITHM = "SSHA";
	public static final String USERS_CONTAINER = "ou=users";
	
	/**
	 * This is only the starting capacity of the lists built by getUsers and getGroups; the lists
	 * grow past it.
	 */
	private static final int INITIAL_USER_ARRAY_CAPACITY = 1000;
	/**
	 * Written as the identificationTag of the ACI text from getManagerACI.
	 */
	public static final String KSHIELD_ACI_VERSION = "kshieldACIv8";
	public static final String USER_ACI_VERSION = "userACIv6";

	private ApacheDSUtils() {
	}
	
	/**
	 * 
	 * @param password
	 * @param algorithm
	 * @return {<PWD-ALGORITHM>}<BASE64-HASHED-PWD>
	 * @throws NoSuchAlgorithmException
	 */
	public static String hashPassword(String password, String algorithm)
			throws NoSuchAlgorithmException {

		// The result depends on the algorithm name. "SSHA" gives the string PasswordUtil returns,
		// which replaces the prefix built below. "PLAIN TEXT" gives the password itself. Any other
		// name gives "{name}" followed by the Base64 of an unsalted digest, so the same password
		// always maps to the same string; for example "SHA-256" gives "{SHA-256}" plus the Base64
		// of a 32-byte digest.
		String passwordToStore = null;
		
		passwordToStore = "{" + algorithm + "}";

		if (DEFAULT_PASSWORD_ALGORITHM.equals(algorithm)) {
			// salted: a random salt is hashed with the password and stored after the hash
			passwordToStore = new String(PasswordUtil.createStoragePassword(password, LdapSecurityConstants.HASH_METHOD_SSHA), Charsets.UTF_8);
		} else if (!"PLAIN TEXT".equals(algorithm)) {
			// Throws NoSuchAlgorithmException for names the JDK does not know, and the exception
			// reaches every caller.
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(password.getBytes(Charsets.UTF_8));
			byte[] bytes = md.digest();
			String hash = Base64.encodeBytes(bytes);

			passwordToStore += hash;
		} else {
			passwordToStore = password;
		}

		return passwordToStore;
	}

	/**
	 * Replaces all existing userPassword values with the single hashed value. userDn must be a
	 * full DN string; a malformed one fails while the Dn is built, before anything is sent.
	 */
	public static void setUserPassword(CoreSession session, String userDn, String password, String algorithm) 
			throws LdapException, NoSuchAlgorithmException{
		Dn dn = new Dn(userDn);
		session.modify(dn, new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, "userPassword", hashPassword(
				password, algorithm)));
	}
	
	/**
	 * The entry is named cn=<user name> under the container, and uid repeats the same name.
	 * setUserAttributes fills in the optional fields and the password before the single add call.
	 */
	public static void addUser(CoreSession session, String containerDn, User user, String password) 
			throws LdapException, NoSuchAlgorithmException {
	    Dn dn = userDn(containerDn, user.getName());
	    Entry userEntry = session.getDirectoryService().newEntry(dn);
	    userEntry.add("objectClass", "inetOrgPerson");
	    userEntry.add("cn", user.getName());
	    userEntry.add("uid", user.getName());
	    setUserAttributes(userEntry, user, password);
	    
	    session.add(userEntry);
	}
	
	/**
	 * The subentry is named through userDn, so it sits beside the users as cn=<aciName>. The empty
	 * subtreeSpecification "{}" selects the whole subtree below the administrative point.
	 */
	public static void addACI(CoreSession session, String containerDn, String aciName, String aciValue) 
			throws LdapException {
	    Dn dn = userDn(containerDn, aciName);
	    Entry aciEntry = session.getDirectoryService().newEntry(dn);
	    aciEntry.add("objectClass", "subentry");
	    aciEntry.add("objectClass", "accessControlSubentry");
	    aciEntry.add("cn", aciName);
	    aciEntry.add("subtreeSpecification", "{}");
	    aciEntry.add("prescriptiveACI", aciValue);	    

	    session.add(aciEntry);
	}
	
	/**
	 * Gives managerDn read, browse and modify rights on entries; read, compare and filter rights
	 * on the listed identity attributes; and add, remove and modify rights on the token
	 * attributes, objectClass and userPassword. managerDn is placed between the quotes exactly as
	 * given.
	 */
	public static String getManagerACI(String managerDn){
		return "{ identificationTag \""+KSHIELD_ACI_VERSION+"\", precedence 10, authenticationLevel simple, itemOrUserFirst userFirst: {   userClasses { name { \"" + managerDn + "\" } },   userPermissions   {     {       protectedItems { entry },       grantsAndDenials { grantRead,grantReturnDN,grantModify,grantBrowse }     },     {        protectedItems        {          allAttributeValues { cn,uid,mail,sn,description,givenName,displayName,entryUUID,employeeType },          attributeType { cn,uid,mail,sn,description,givenName,displayName,entryUUID,employeeType }        },        grantsAndDenials { grantRead,grantCompare,grantFilterMatch }      },     {        protectedItems        {          allAttributeValues { tdpSSOTokenPerm,tdpSSOTokenTemp,objectClass,userPassword },          attributeType { tdpSSOTokenPerm,tdpSSOTokenTemp,objectClass,userPassword }        },        grantsAndDenials { grantModify, grantRead, grantCompare, grantRemove, grantAdd, grantFilterMatch }      }    }  } }";
	}

	/**
	 * Grants adminDn every listed permission on entries and on all user attribute types and
	 * values.
	 */
	public static String getAdminACI(String adminDn){
		return "{ identificationTag \"adminACI\", precedence 10, authenticationLevel simple, itemOrUserFirst userFirst: {   userClasses { name { \"" + adminDn + "\" } },   userPermissions   {     {        protectedItems        {          entry, allUserAttributeTypesAndValues        },        grantsAndDenials { grantAdd,grantRemove,grantBrowse,grantReturnDN,grantRead,grantRename,grantDiscloseOnError,grantInvoke,grantFilterMatch,grantExport,grantImport,grantCompare,grantModify }      }    }  } }";
	}

	/**
	 * thisEntry lets each user read and modify their own entry and add or remove their own
	 * userPassword values. It uses precedence 14, above the 10 of the manager and admin ACIs.
	 */
	public static String getUserACI(){
		return "{ identificationTag \"" + USER_ACI_VERSION + "\", precedence 14, authenticationLevel none, itemOrUserFirst userFirst: {   userClasses { thisEntry },   userPermissions   {     { protectedItems {entry}, grantsAndDenials { grantModify, grantBrowse, grantRead, grantReturnDN } },     { protectedItems {allAttributeValues {userPassword}}, grantsAndDenials { grantAdd, grantRemove } }   }  } } ";
	}
	
	/**
	 * The administrativeRole value is ensured first, so the subentry added next has an access
	 * control administrative point above it. Both steps are skipped when already done, so repeated
	 * calls add nothing. The subentry check looks only at the name, so an existing subentry with
	 * different ACI text is left unchanged.
	 */
	public static void grantAccessRights(CoreSession session, String subject, String containerDn, String aciName, String aciValue) throws LdapException{
	    Dn cdn = new Dn(containerDn);
	    addValueIfMissing(session, cdn, "administrativeRole", "accessControlSpecificArea");

	    if(!session.exists(userDn(containerDn, aciName))){
	    	if(log.isDebugEnabled()) log.debug("adding '" + subject + "' ACI for '" + containerDn + "'");	    	
	    	addACI(session, containerDn, aciName, aciValue);
	    }
	}
	
	private static void addValueIfMissing(CoreSession session, Dn cdn, String attribute, String value) throws LdapException{
	    if(!hasAttributeValue(session, cdn, attribute, value)) {
	    	session.modify(cdn, new DefaultModification(ModificationOperation.ADD_ATTRIBUTE, attribute, value));
	    }
	}
	
	/**
	 * A server-side compare answers whether the value is present. A container that lacks the
	 * attribute raises LdapNoSuchAttributeException, which is treated as false; any other
	 * LdapException propagates.
	 */
	private static boolean hasAttributeValue(CoreSession session, Dn cdn, String attribute, String value) throws LdapException{
		boolean ret = false;
		try{
			ret = session.compare(cdn, attribute, value);
		}catch (LdapNoSuchAttributeException e){
			// attribute not present, so the value is missing
		}
		return ret;
	}
	
	/**
	 * Blank optional fields are left out, and the disabled flag adds the marker value. A null
	 * password leaves userPassword alone, but an empty, non-null password is still hashed and
	 * stored, unlike in updateUser. put replaces any existing userPassword values.
	 */
	public static void setUserAttributes(Entry userEntry, User user, String password) throws LdapException, NoSuchAlgorithmException{
	    setOptionalAttribute(userEntry, "displayName", user.getDisplayName());
	    setOptionalAttribute(userEntry, "sn", user.getSn());
	    setOptionalAttribute(userEntry, "givenName", user.getGivenName());
	    setOptionalAttribute(userEntry, "mail", user.getMail());
	    setOptionalAttribute(userEntry, "description", user.getDescription());
	    
	    if(user.isAccountDisabled()){
	    	setOptionalAttribute(userEntry, "employeeType", "[account-disabled]");
	    }
	    
	    if(password != null){
	    	userEntry.put("userPassword", hashPassword(password, DEFAULT_PASSWORD_ALGORITHM).getBytes(Charsets.UTF_8));
	    }
	}
	
	/**
	 * isNotBlank is false for null, empty and whitespace-only strings. add appends to existing
	 * values instead of replacing them.
	 */
	public static void setOptionalAttribute(Entry userEntry, String attribute, String value) throws LdapException{
	    if(StringUtils.isNotBlank(value)){
	    	userEntry.add(attribute, value);
	    }
	}
	
	public static List<User> getUsers(CoreSession session, String containerDn, String filter) 
			throws LdapInvalidDnException, LdapException, CursorException, IOException, ParseException {
		List<User> users = new ArrayList<User>(INITIAL_USER_ARRAY_CAPACITY);
		String[] returnAttrs = new String[] { "cn", "uid", 
				"sn", "givenName", "displayName", "mail", "description", "employeeType" };
		
		// Escaping makes characters such as '*' and '(' literal, so the user text can only act as
		// a cn prefix.
		String escapedFilter = filter == null ? "" : FilterEncoder.encodeFilterValue(filter);
		// For example, "jo" gives (&(objectClass=person)(cn=jo*)). A null or empty filter gives
		// cn=*, which matches every person.
		String filterString = "(&(objectClass=person)(cn=" + escapedFilter + "*))";
		Dn dn = new Dn(containerDn);
		// ONELEVEL returns only direct children of the container, not deeper entries.
		EntryFilteringCursor cursor = session.search(dn, SearchScope.ONELEVEL, 
				FilterParser.parse(filterString), AliasDerefMode.NEVER_DEREF_ALIASES, returnAttrs);
		try{
			while(cursor.next()){
				Entry entry = cursor.get();
				// An entry that User cannot read is logged and skipped, so one bad entry does not
				// fail the whole listing.
				try{
					users.add(new User(entry));
				}catch (Exception e){
					log.error("Error reading user info for : " + entry.getDn().toString(), e);
				}
			}
		}finally{
			cursor.close();
		}
		return users;
	}

	/**
	 * Follows the getUsers pattern with groupOfNames, returning cn, description and member.
	 */
	public static List<Group> getGroups(CoreSession session, String containerDn, String filter) 
			throws LdapInvalidDnException, LdapException, CursorException, IOException, ParseException {
		List<Group> groups = new ArrayList<Group>(INITIAL_USER_ARRAY_CAPACITY);
		String[] returnAttrs = new String[] { "cn", "description", "member" };
		
		String escapedFilter = filter == null ? "" : FilterEncoder.encodeFilterValue(filter);
		String filterString = "(&(objectClass=groupOfNames)(cn=" + escapedFilter + "*))";
		Dn dn = new Dn(containerDn);
		EntryFilteringCursor cursor = session.search(dn, SearchScope.ONELEVEL, 
				FilterParser.parse(filterString), AliasDerefMode.NEVER_DEREF_ALIASES, returnAttrs);
		try{
			while(cursor.next()){
				Entry entry = cursor.get();
				try{
					groups.add(new Group(entry));
				}catch (Exception e){
					log.error("Error reading user info for : " + entry.getDn().toString(), e);
				}
			}
		}finally{
			cursor.close();
		}
		return groups;
	}

	/**
	 * Returns the attribute's first value as a string, or null when the attribute is absent or has
	 * no values.
	 */
	public static String getOptionalAttribute(Entry entry, String attribute) throws LdapInvalidAttributeValueException{
		Attribute attr = entry.get(attribute);
		if(attr != null && attr.size() != 0){
			return attr.getString();
		}else{
			return null;
		}
	}
	
	public static void removeUser(CoreSession session, String containerDn, String userName) 
			throws LdapInvalidDnException, LdapException{
		session.delete(userDn(containerDn, userName));		
	}
	
	/**
	 * Shared naming rule for users, groups and ACI subentries; for example ("ou=users", "u1")
	 * gives cn=u1,ou=users.
	 */
	public static Dn userDn(String containerDn, String userName) throws LdapInvalidDnException{
		return new Dn("cn=" + userName, containerDn);		
	}

	public static User readUser(CoreSession session, String containerDn, String userName) 
			throws LdapInvalidDnException, LdapException{
		String[] returnAttrs = new String[] { "cn", "uid", 
				"sn", "givenName", "displayName", "mail", "description", "employeeType" };
		
		Entry userEntry = session.lookup(userDn(containerDn, userName), returnAttrs);
		return new User(userEntry);
	}
	
	/**
	 * The lookup fetches only the optional attributes, which lets replaceOptional tell which blank
	 * fields need a removal. A blank password leaves the stored password unchanged. All changes
	 * are applied by the single modify at the end.
	 */
	public static void updateUser(CoreSession session, String containerDn, User user, String password) 
			throws LdapInvalidDnException, LdapException, NoSuchAlgorithmException{
		Dn dn = userDn(containerDn, user.getName());
		Entry userEntry = session.lookup(dn, new String[] { "displayName", 
				"sn", "givenName", "mail", "description", "employeeType" });
		
		List<Modification> mods = new ArrayList<Modification>(10);
		
		if(StringUtils.isNotBlank(password)){
		    mods.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, "userPassword", hashPassword(password, DEFAULT_PASSWORD_ALGORITHM)));
		}
		
	    replaceOptional(mods, userEntry, "displayName", user.getDisplayName());
	    replaceOptional(mods, userEntry, "sn", user.getSn());
	    replaceOptional(mods, userEntry, "givenName", user.getGivenName());
	    replaceOptional(mods, userEntry, "description", user.getDescription());
	    replaceOptional(mods, userEntry, "mail", user.getMail());    
	    
		// The marker is added only when missing and removed only when present, so the modify never
		// adds a value that already exists or removes one that is absent. Other employeeType
		// values are untouched because the removal names only this value.
		boolean isDisabled = ApacheDSUtils.attributeContains(userEntry, "employeeType", "[account-disabled]");
		if(user.isAccountDisabled() && !isDisabled){
			mods.add(new DefaultModification(ModificationOperation.ADD_ATTRIBUTE, "employeeType", "[account-disabled]"));
		}else if(!user.isAccountDisabled() && isDisabled){
			mods.add(new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE, "employeeType", "[account-disabled]"));
		}
	    
		session.modify(dn, mods);
	}
	
	/**
	 * A non-blank value replaces all existing values, which also creates the attribute. A blank
	 * value removes the whole attribute, but only when the looked-up entry has it, so that
	 * attribute must have been requested in the lookup.
	 */
	public static void replaceOptional(List<Modification> mods, Entry userEntry, String attribute, String value){
	    if(StringUtils.isNotBlank(value)){
	    	mods.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, attribute, value));
	    }else{
	    	if(userEntry.containsAttribute(attribute)){
	    		mods.add(new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE, attribute));
	    	}
	    }
	}
	
	/**
	 * Hashes the candidate with the given algorithm and lets the server compare that string with
	 * the stored userPassword values.
	 */
	public static boolean checkUserPassword(CoreSession adminSession, String userDn, String password, String algorithm) 
			throws LdapException, NoSuchAlgorithmException{
		boolean ret = false;
		
		Dn dn = new Dn(userDn);
		ret = adminSession.compare(dn, "userPassword", hashPassword(password, algorithm));
		
		return ret;
	}
	
	public static void addGroup(CoreSession session, String containerDn, Group group) throws LdapException {
	    Dn dn = userDn(containerDn, group.getName());
	    Entry groupEntry = session.getDirectoryService().newEntry(dn);
	    groupEntry.add("objectClass", "groupOfNames");
	    groupEntry.add("cn", group.getName());
	    Set<String> member = group.getMember();
	    // groupOfNames makes member mandatory, so an empty or null set is stored as one empty
	    // value instead of leaving member out.
	    if(member == null || member.isEmpty()){
		    groupEntry.add("member", new String[] {""});
	    }else{
		    groupEntry.add("member", member.toArray(new String[member.size()]));
	    }
	    setOptionalAttribute(groupEntry, "description", group.getDescription());
	    
	    session.add(groupEntry);
	}
	
	/**
	 * Only description is looked up, because member is always either replaced with the set or
	 * reset to the single empty value.
	 */
	public static void updateGroup(CoreSession session, String containerDn, Group group)
			throws LdapException {
		Dn dn = userDn(containerDn, group.getName());
		Entry groupEntry = session.lookup(dn, new String[] { "description" });
		
		List<Modification> mods = new ArrayList<Modification>(5);
		
	    replaceOptional(mods, groupEntry, "description", group.getDescription());
	    Set<String> member = group.getMember();
	    if(member == null || member.isEmpty()){
		    mods.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, "member", ""));
	    }else{
		    replaceOptional(mods, groupEntry, "member", member);    	
	    }    
	    
		session.modify(dn, mods);
	}
	
	/**
	 * Set form of replaceOptional: a null or empty set removes the attribute only if present;
	 * otherwise all existing values are replaced by the set's values, in the set's iteration
	 * order.
	 */
	private static void replaceOptional(List<Modification> mods, Entry userEntry, String attribute, Set<String> values) {
		if(values == null || values.isEmpty()){
	    	if(userEntry.containsAttribute(attribute)){
	    		mods.add(new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE, attribute));
	    	}
	    }else{
			mods.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, attribute, 
					values.toArray(new String[values.size()])));
	    }
	}
	
	/**
	 * Returns false when the entry has no such attribute.
	 */
	public static boolean attributeContains(Entry entry, String attribute, String val){
		Attribute attr = entry.get(attribute);
		if(attr != null){
			return attr.contains(val);
		}else{
			return false;
		}
	}
	
	/**
	 * Values are collected into a sorted TreeSet, so duplicate strings collapse. Returns null, not
	 * an empty set, when the attribute is missing or has no values.
	 */
	public static Set<String> getOptionalAttributeValues(Entry entry, String attribute){
		Attribute attr = entry.get(attribute);
		if(attr != null && attr.size() != 0){
			Set<String> values = new TreeSet<String>();
			for(final Iterator<Value<?>> it = attr.iterator(); it.hasNext(); ) {
			    final Value<?> v = it.next();
			    values.add(v.getString());
			}
			return values;
		}else{
			return null;
		}
	}
}

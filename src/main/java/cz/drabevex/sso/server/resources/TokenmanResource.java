/*
 * Backs a form for viewing and editing a directory user's hardware token lists. When the form is
 * requested it gets a permanent-token field, plus a temporary-token field if the user's directory
 * connector names a temporary-token attribute, each read-only unless the requesting user holds the
 * matching edit right, and both are filled from LDAP. When the form comes back the current values
 * are read again, changes to editable fields are audited, and ldapService.updateTokens writes the
 * result. Both paths identify the target entry by the URL-decoded "rdn" request attribute.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.TokenAuditRecord;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.KShieldUser;
import cz.drabevex.sso.services.LDAPService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

public class TokenmanResource extends AbstractFormResource {

	private static final String HWTOKEN_TEMP = "hwtokenTemp";
	private static final String HWTOKEN_PERM = "hwtokenPerm";
	private static final String TOKENMAN_FORM = "tokenman.form";
	private final LDAPService ldapService =locator.getLDAPService();
	private final AuditConfiguration auditConfig = locator.getAuditConfiguration();

	
	@Override
	protected Representation onFormReceived(Config form) throws AppException {
		
		String rdn = getRequestRdn();
		
		KShieldUser user = getRequestUser();
		
		
		DirectoryConnector connector = ldapService.getConnectorForRdn(rdn);
		
		// The temporary field exists only when the connector's temporary-token attribute name is
		// not blank.
		boolean hasTemp = StringUtils.isNotBlank(connector.getHwTokenTempAttribute());
		
		
		// Read before the update so the audit can compare stored tokens with the submitted ones.
		Map<String, Object> attributes = readUserAttributes(rdn, hasTemp);
		
		// A list stays null when the user may not edit it or the connector has no temporary
		// attribute.
		Set<String> permTokens = null;
		Set<String> tempTokens = null;
		
		if(user.isTokenmanEditPerm()){
			
			permTokens = getValues(form, HWTOKEN_PERM);
			
			if(permTokens!=null && auditConfig.isAuditTokensEnabled()){
				auditLog(user.getDn(), rdn, TokenAuditRecord.TokenType.PERMANENT, permTokens, toList(attributes.get("x-hwtoken-perm")));
			}
				
		}
		
		if(hasTemp){
			if(user.isTokenmanEditTemp()){
				
				tempTokens = getValues(form, HWTOKEN_TEMP);
				
				if(tempTokens!=null && auditConfig.isAuditTokensEnabled()) {
					auditLog(user.getDn(), rdn, TokenAuditRecord.TokenType.TEMPORARY, tempTokens,  toList(attributes.get("x-hwtoken-temp")));
				}
			}
		}
		
		
		ldapService.updateTokens(rdn, permTokens, tempTokens, messages);
	
		
		return jsonResult();
	}
	
	private String getRequestRdn(){
		// Percent-decodes the path value, e.g. "cn%3Duser1" becomes "cn=user1".
		return Reference.decode((String)getRequest().getAttributes().get("rdn"));
	}

	private void auditLog(String user, String targetUser, TokenAuditRecord.TokenType type, Set<String> setTokens, List<String> existingTokens) {
		
		// Comparison ignores case, so a token whose only change is letter case logs nothing.
		// Example: stored [A1, B2], submitted [b2, C3]; the first pass leaves {A1} and logs A1
		// REMOVED, and the second pass starts from {b2, C3}, drops b2 as equal to B2, and logs C3
		// ADDED.
		Set<String> diff = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		String requestIp = getRequestIP();
		
		// Null stored tokens count as none, so every submitted token is logged as ADDED.
		if(existingTokens!=null)
			diff.addAll(existingTokens);
		
		for(String token: setTokens)
			diff.remove(token);
		
		for(String token: diff)
			AuditLog.log(new TokenAuditRecord(requestIp, user, TokenAuditRecord.Action.REMOVED, type, token, targetUser));
		
		diff.clear();
		diff.addAll(setTokens);
		
		if(existingTokens!=null)
			for(String token: existingTokens)
				diff.remove(token);
		
		for(String token: diff)
			AuditLog.log(new TokenAuditRecord(requestIp, user, TokenAuditRecord.Action.ADDED, type, token, targetUser));
	}

	/**
	 * A field missing from the form yields an empty set rather than null, so it counts as edited
	 * with no tokens and every stored token is audited as REMOVED.
	 */
	private Set<String> getValues(Config form, String key) {
		Set<String> values = StringList.toSet(form.getValues(key));
		if(values==null)
			values = new TreeSet<String>();
		return values;
	}

	@Override
	protected Config onFormRequested(Map<String, Object> data) throws InvalidParamException, ConfigValueFormatException, ConfigValueException {
		
		Config formDef = new Config("tokenman.");
		
		ConfigSection cs = formDef.newSection(TOKENMAN_FORM);
		
		KShieldUser user = getRequestUser();
		
		if(user.isTokenmanEditPerm()){
			cs.add(HWTOKEN_PERM).setMultivalue();
		}else{
			cs.add(HWTOKEN_PERM).setMultivalue().setReadOnly();
		}
		
		String rdn = getRequestRdn();
		
		DirectoryConnector connector = ldapService.getConnectorForRdn(rdn);
		
		
		boolean hasTemp = StringUtils.isNotBlank(connector.getHwTokenTempAttribute());
		
		// Checked after the permanent field has been added; the exception ends the request with a
		// localized message naming the connector.
		if(!connector.isHWTokenEnabled())
			throw new InvalidParamException(Localized.msg("m:err.tokenman.hwtoken.notenabled", connector.getName()), "HW Token not enabled for connector '"+connector.getName()+"'");
		
		if(hasTemp){
			if(user.isTokenmanEditTemp()){
				cs.add(HWTOKEN_TEMP).setMultivalue();
			}else{
				cs.add(HWTOKEN_TEMP).setMultivalue().setReadOnly();
			}
		}
		
		formDef.init();
		
		Map<String, Object> attributes = readUserAttributes(rdn, hasTemp);
		
		Map<String, Object> values = new TreeMap<String, Object>();
		
		// permanent token
		{
			
			Object or = attributes.get("x-hwtoken-perm");
			
			// toList gives null when the attribute is absent, so the field then gets null rather
			// than an empty list.
			values.put(HWTOKEN_PERM, toList(or));
			
		}
		
		// temporary token
		if(hasTemp){
			
			Object or = attributes.get("x-hwtoken-temp");
			
			values.put(HWTOKEN_TEMP, toList(or));
			
		}

		cs.set(new ConfigValues(formDef, cs, values), messages);
		
		return formDef;
	}

	private Map<String, Object> readUserAttributes(String rdn, boolean hasTemp) throws InvalidParamException {
		// The permanent attribute is always requested and the temporary one only with hasTemp; the
		// returned map is looked up by these same names.
		Set<String> rattr = new TreeSet<String>();
		rattr.add("x-hwtoken-perm");
		
		if(hasTemp)
			rattr.add("x-hwtoken-temp");
		
		Map<String, Object> attributes = ldapService.readAttributes(rdn, rattr, messages);
		return attributes;
	}

	/**
	 * Multi-valued attributes arrive as Object[] and become one string per element; any other
	 * value becomes a one-element list, and null stays null.
	 */
	private List<String> toList(Object val) {
		List<String> list;
		
		if(val==null)
			return null;
		
		if(val instanceof Object[]){
			Object[] arr = (Object[])val;
			list = new ArrayList<String>(arr.length);
			for(Object av: arr)
				list.add(av.toString());
		}else{
			list = new ArrayList<String>(1);
			list.add(val.toString());
		}
		
		return list;
	}

}

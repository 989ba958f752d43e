/*
 * Picks a message builder for an LDAPException by directory server type; the Active Directory path
 * combines the exception's result code with a hex sub-code parsed from its error text.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.google.common.collect.ImmutableMap;
import com.novell.ldap.LDAPException;

import cz.drabevex.sso.services.LDAPServerType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LDAPErrorParser {
	
	/**
	 * Only static helpers are offered, so no instances are created.
	 */
	private LDAPErrorParser(){
	}
	
	public static String toMessage(LDAPServerType serverType,  LDAPException e){
		String message;
		// Any type other than EDIR or AD takes the generic path, and a null serverType makes the
		// switch throw NullPointerException.
		switch (serverType){
			case EDIR:
				message = edirToMessage(e);
				break;
			case AD: 
				message = adToMessage(e);
				break;
			default:
				message = genericToMessage(e);
				break;
			}
		return message;
	}

	/**
	 * The whole message must match because matches() is used, and the dot skips line breaks, so
	 * multi-line text yields no sub-code.
	 */
	private static final Pattern AD_SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*");
	private static final Pattern EDIR_SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*");
	
	// Active Directory sub-error codes (hex value following "data" in the error message)
	private static final int USERNAME_NOT_FOUND = 0x525;
	private static final int INVALID_PASSWORD =   0x52e;
	private static final int NOT_PERMITTED =      0x530;
	private static final int PASSWORD_EXPIRED =   0x532;  
	private static final int ACCOUNT_DISABLED =   0x533;
	private static final int ACCOUNT_EXPIRED =    0x701;
	private static final int PASSWORD_NEEDS_RESET=0x773;
	private static final int ACCOUNT_LOCKED =     0x775;
	
	
	
	private static String adToMessage(LDAPException e){
		int code = e.getResultCode();
		int subCode = parseADSubCode(e.getLDAPErrorMessage());
		return adToMessage(code, subCode);
	}
	
	private static String adToMessage(int code, int subCode){
		return null;
	}
	
	private static int parseADSubCode(String ldapErrorMessage){
		if (ldapErrorMessage == null){
			return 0;
		}
		Matcher m = AD_SUB_ERROR_CODE.matcher(ldapErrorMessage);
		int subcode = 0;
		if (m.matches()){
			// For text containing "data 52e, v1db1" the group is "52e", parsed as 0x52e = 1326;
			// uppercase hex does not match.
			subcode = Integer.parseInt(m.group(1), 16);
		}
		return subcode;
	}
	
	private static String edirToMessage(LDAPException e){
		return null;
	}
	
	private static String genericToMessage(LDAPException e){
		return null;
	}
	
	// combines result code (high 32 bits) and sub-code (low 32 bits) into one lookup key
	private static long key(int code, int subCode){
		// key(49, 5) gives 49 * 2^32 + 5 = 210453397509; the mask stops a negative subCode from
		// sign-extending over the code bits.
		return (((long)code) << 32) | ((long)subCode & 0xffffffffL);
	}
	
	private static ImmutableMap<Long, Integer> adCodeToMessage = ImmutableMap.<Long, Integer>builder()
	  .put(key(49, 5), 1)
	    .build();
}

/*
 * Bit flags for the userAccountControl directory attribute. Each constant is a single bit, so
 * flags combine with OR and are tested with AND. For example, ACCOUNTDISABLE | NORMAL_ACCOUNT is
 * 0x0202, and (value & ACCOUNTDISABLE) != 0 marks a disabled account. ATTRIBUTE_NAME gives the
 * attribute to read the value from.
 */
package cz.drabevex.sso.services;

public class UserAccountControl {
	
	public static String ATTRIBUTE_NAME = "userAccountControl";
	
	public static int SCRIPT = 0x0001;
	public static int ACCOUNTDISABLE = 0x0002;
	public static int HOMEDIR_REQUIRED = 0x0008;
	public static int LOCKOUT = 0x0010;
	public static int PASSWD_NOTREQD = 0x0020;
	public static int PASSWD_CANT_CHANGE = 0x0040;
	public static int ENCRYPTED_TEXT_PWD_ALLOWED = 0x0080;

	public static int TEMP_DUPLICATE_ACCOUNT = 0x0100;
	public static int NORMAL_ACCOUNT = 0x0200;
	public static int INTERDOMAIN_TRUST_ACCOUNT = 0x0800;
	public static int WORKSTATION_TRUST_ACCOUNT = 0x1000;
	public static int SERVER_TRUST_ACCOUNT = 0x2000;
	public static int DONT_EXPIRE_PASSWORD = 0x10000;
	public static int MNS_LOGON_ACCOUNT = 0x20000;
	public static int SMARTCARD_REQUIRED = 0x40000;

	public static int TRUSTED_FOR_DELEGATION = 0x80000;
	public static int NOT_DELEGATED = 0x100000;
	public static int USE_DES_KEY_ONLY = 0x200000;
	public static int DONT_REQ_PREAUTH = 0x400000;
	public static int PASSWORD_EXPIRED = 0x800000;
	public static int TRUSTED_TO_AUTH_FOR_DELEGATION = 0x1000000;
	public static int PARTIAL_SECRETS_ACCOUNT = 0x04000000;
	
}

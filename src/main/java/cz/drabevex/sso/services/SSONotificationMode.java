package cz.drabevex.sso.services;

/**
 * Enum defining possible notification modes.
 */
public enum SSONotificationMode {
	IP,MIXED,GUID
}

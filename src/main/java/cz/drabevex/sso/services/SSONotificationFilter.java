package cz.drabevex.sso.services;

/**
 * Enum defining filtering policy for kshield server notifications.
 */
public enum SSONotificationFilter {
	LOGIN, HWTOKEN, ALL
}

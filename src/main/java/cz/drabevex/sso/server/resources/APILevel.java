package cz.drabevex.sso.server.resources;

/**
 * How much of a user the API returns: DEFAULT the basic data, EXTENDED also the session and client
 * data, ALL everything (see UserInfoFilter).
 */
public enum APILevel {
	DEFAULT, EXTENDED, ALL
}

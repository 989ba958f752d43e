package cz.drabevex.libs.restlet;

import org.restlet.Request;
import org.restlet.data.Reference;
import org.restlet.security.User;

/**
 * Helpers reading a Restlet request.
 */
public final class RequestUtils {

	private RequestUtils() {
	}

	/**
	 * The URL-decoded request attribute (e.g. a route variable), or defaultValue when it is absent.
	 */
	public static String getStringAttribute(Request request, String name, String defaultValue) {
		Object value = request.getAttributes().get(name);
		if (value == null) {
			return defaultValue;
		}
		return Reference.decode(value.toString());
	}

	/**
	 * Path of the application root, always ending with '/', e.g. "/" or "/sso/".
	 */
	public static String getRootPath(Request request) {
		String path = request.getRootRef().getPath();
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * Who sent the request, for log lines: the authenticated user and the client address, e.g.
	 * "admin@127.0.0.1".
	 */
	public static String getUserInfo(Request request) {
		User user = request.getClientInfo().getUser();
		String userName = user == null ? "anonymous" : user.getIdentifier();
		return userName + "@" + request.getClientInfo().getUpstreamAddress();
	}
}

/*
 * Maps a notification's type to one of four abstract request builders; any other type gives an
 * empty result. onRequestCompleted is a hook HttpClientBase calls after a 200 response, and it
 * does nothing by default.
 */
package cz.drabevex.sso.services.impl.http;

import cz.drabevex.sso.services.Notification;
import cz.drabevex.sso.services.UserInfo;

import java.util.Optional;

public abstract class HttpRequestFactory {
	public Optional<? extends HttpRequestInfo> createRequest(Notification ntfy) {
		// Each case assigns ret, so the null start value is never returned.
		Optional<? extends HttpRequestInfo> ret = null;
		switch (ntfy.getType()) {
			case SERVICE_START:
				ret = createStartRequest();
				break;
			case SERVICE_STOP:
				ret = createStopRequest();
				break;
			case IP_CHANGE:
				ret = createIPRequest(ntfy.getArg());
				break;
			case GUID_CHANGE:
				ret = createGUIDRequest(ntfy.getArg());
				break;
			default:
				ret = Optional.empty();
				break;
		}
		return ret;
	}

	protected abstract Optional<? extends HttpRequestInfo> createStartRequest();

	protected abstract Optional<? extends HttpRequestInfo> createStopRequest();

	protected abstract Optional<? extends HttpRequestInfo> createIPRequest(String ipAddress);

	protected abstract Optional<? extends HttpRequestInfo> createGUIDRequest(String guid);

	public void onRequestCompleted(String evt, UserInfo user) {
		// intentionally blank
	}
}

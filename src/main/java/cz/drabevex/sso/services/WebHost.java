package cz.drabevex.sso.services;

import java.net.URL;
import java.util.List;

/**
 * Describes one web listener (address, port, TLS flag, enabled flag, optional hostnames) and
 * renders its base URL.
 */
public class WebHost {

	private static final int DEFAULT_HTTP_PORT = 80;
	private static final int DEFAULT_HTTPS_PORT = 443;
	private static final String SCHEME_HTTP = "http";
	private static final String SCHEME_HTTPS = "https";

	protected String address;
	protected int port;
	protected boolean ssl;
	protected boolean enabled = true;
	private List<String> hostnames;

	public List<String> getHostnames() {
		return hostnames;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public boolean isSsl() {
		return ssl;
	}

	@Override
	public String toString() {
		// The first configured hostname wins over the bind address.
		String hostname = address;
		if (hostnames != null && !hostnames.isEmpty()) {
			hostname = hostnames.get(0);
		}
		String url;
		if (ssl) {
			if (port == DEFAULT_HTTPS_PORT) {
				url = "https://" + hostname;
			} else {
				url = "https://" + hostname + ':' + Integer.toString(port);
			}
		} else {
			if (port == DEFAULT_HTTP_PORT) {
				url = "http://" + hostname;
			} else {
				url = "http://" + hostname + ':' + Integer.toString(port);
			}
		}
		return url;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAllAddresses() {
		return "0.0.0.0".equals(getAddress());
	}

	public String getScheme() {
		return ssl ? SCHEME_HTTPS : SCHEME_HTTP;
	}

	protected void setHostnames(List<String> hostnames) {
		this.hostnames = hostnames;
	}

	/**
	 * URL.getPort returns -1 when the URL names no port, so http maps to 80 and https to 443;
	 * other protocols keep -1.
	 */
	protected static int getURLPort(URL url) {
		int ret = url.getPort();
		if (ret == -1) {
			String protocol = url.getProtocol();
			if (SCHEME_HTTP.equals(protocol)) {
				ret = DEFAULT_HTTP_PORT;
			} else if (SCHEME_HTTPS.equals(protocol)) {
				ret = DEFAULT_HTTPS_PORT;
			}
		}
		return ret;
	}

}

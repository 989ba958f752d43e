package cz.drabevex.sso.services;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.server.KShieldWebHost;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public final class WebInterfaceUtils {

	private WebInterfaceUtils() {
		super();
	}

	/**
	 * Returns true at the first host that matches the URL and has both the host and admin enabled.
	 */
	public static boolean isAdminEnabled(Set<KShieldFeature> appFeatures, Config config, URL url) {
		List<ConfigSection> hosts = config.getInstances("webHost");
		for (ConfigSection cs : hosts) {
			KShieldWebHost host = new KShieldWebHost(cs, appFeatures);
			if (host.matches(url) && host.isEnabled() && host.isAdminEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every enabled host writes its URI bases into one per-feature map, and the ADMIN entry is
	 * taken afterward, so a null result means no host provided one.
	 */
	public static String getAdminURL(Set<KShieldFeature> appFeatures, Config config, String connectedTo) {
		EnumMap<KShieldFeature, String> uriBases = new EnumMap<KShieldFeature, String>(KShieldFeature.class);
		List<ConfigSection> hosts = config.getInstances("webHost");
		for (ConfigSection cs : hosts) {
			KShieldWebHost host = new KShieldWebHost(cs, appFeatures);
			if (host.isEnabled()) {
				host.updateURIBase(uriBases);
			}
		}
		String base = uriBases.get(KShieldFeature.ADMIN);
		base = replaceWildcardAddress(base, connectedTo);
		return base;
	}

	public static List<KShieldWebHost> getHosts(Set<KShieldFeature> appFeatures, Config config, String connectedTo,
			KShieldFeature feature) {
		List<ConfigSection> hosts = config.getInstances("webHost");
		ArrayList<KShieldWebHost> ret = new ArrayList<>();
		for (ConfigSection cs : hosts) {
			KShieldWebHost host = new KShieldWebHost(cs, appFeatures);
			if (host.isEnabled(feature)) {
				// Rewrites only the freshly built host object, leaving config untouched.
				if ("0.0.0.0".equals(host.getAddress()) && connectedTo != null) {
					host.setAddress(connectedTo);
				}
				ret.add(host);
			}
		}
		return ret;
	}

	public static String replaceWildcardAddress(String base, String connectedTo) {
		if (base != null && base.indexOf("://0.0.0.0") <= 5 && connectedTo != null) {
			return base.replace("://0.0.0.0", "://" + connectedTo);
		} else {
			return base;
		}
	}

}

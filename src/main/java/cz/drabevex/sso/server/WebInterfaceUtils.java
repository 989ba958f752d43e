package cz.drabevex.sso.server;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.KShieldFeature;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public final class WebInterfaceUtils {

    private WebInterfaceUtils() {
        // empty
    }

    /**
     * True only if some enabled webHost section both matches the URL and has admin enabled. With
     * no sections, the result is false.
     */
    public static boolean isAdminEnabled(final Set<KShieldFeature> appFeatures, final Config config,
            final URL url) {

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
     * @param connectedTo - optional, found out from request. may be useful if web binds only to wildcard address, eg. '0.0.0.0'
     */
    public static String getAdminURL(final Set<KShieldFeature> appFeatures, final Config config,
            final String connectedTo) {

        // Collects one URI base per feature from the enabled hosts. Disabled hosts contribute
        // nothing.
        final EnumMap<KShieldFeature, String> uriBases = new EnumMap<KShieldFeature, String>(KShieldFeature.class);

        List<ConfigSection> hosts = config.getInstances("webHost");

        for (ConfigSection cs : hosts) {
            KShieldWebHost host = new KShieldWebHost(cs, appFeatures);
            if (host.isEnabled()) {
                host.updateURIBase(uriBases);
            }
        }

        // Null when no enabled host provides ADMIN. replaceWildcardAddress passes null through.
        String base = uriBases.get(KShieldFeature.ADMIN);
        base = replaceWildcardAddress(base, connectedTo);
        return base;
    }

    /**
     * @param connectedTo - optional, found out from request. may be useful if web binds only to wildcard address, eg. '0.0.0.0'
     */
    public static List<KShieldWebHost> getHosts(final Set<KShieldFeature> appFeatures, final Config config,
            final String connectedTo, final KShieldFeature feature) {

        List<ConfigSection> hosts = config.getInstances("webHost");
        ArrayList<KShieldWebHost> ret = new ArrayList<KShieldWebHost>();

        for (ConfigSection cs : hosts) {
            KShieldWebHost host = new KShieldWebHost(cs, appFeatures);
            if (host.isEnabled(feature)) {
                // Only the exact IPv4 wildcard is replaced. Without connectedTo, the host keeps
                // 0.0.0.0.
                if ("0.0.0.0".equals(host.getAddress()) && connectedTo != null) {
                    host.setAddress(connectedTo);
                }
                ret.add(host);
            }
        }

        return ret;
    }

    /**
     * @param connectedTo - optional, found out from request. may be useful if web binds only to wildcard address, eg. '0.0.0.0'
     */
    public static String replaceWildcardAddress(String base, final String connectedTo) {
        if (base == null || base.indexOf("://0.0.0.0") > 5 || connectedTo == null) {
            return base;
        }

        return base.replace("://0.0.0.0", "://" + connectedTo);
    }
}

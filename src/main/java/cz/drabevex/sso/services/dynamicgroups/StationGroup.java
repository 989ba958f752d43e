/*
 * Describes a group of client machines chosen by a hostname regular expression rather than by
 * directory membership. Its DN is built from the id under a fixed station-groups base, with
 * connector id "[virtual]". This lets station groups share the DN-keyed maps of
 * InMemoryDynamicGroupService with real user groups.
 */
package cz.drabevex.sso.services.dynamicgroups;

import cz.drabevex.sso.services.ConnectorDn;

import java.util.regex.Pattern;

public class StationGroup {
    private static final String STATION_GROUPS_BASE = ",ou=StationGroups,o=KeyShieldSSO";

    private final String id;
    private final String displayName;
    private final Pattern hostnamePattern;

    public StationGroup(String id, String displayName, Pattern hostnamePattern) {
        this.id = id;
        this.displayName = displayName;
        this.hostnamePattern = hostnamePattern;
    }
    public String getId() {
        return id;
    }

    public Pattern getHostnamePattern() {
        return hostnamePattern;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ConnectorDn getDn() {
        // For id "lab" this is "cn=lab" followed by STATION_GROUPS_BASE; the same string is passed
        // for both DN arguments.
        String dn = "cn=" + id + STATION_GROUPS_BASE;
        return new ConnectorDn("[virtual]", dn, dn);
    }

    public static boolean is(ConnectorDn group) {
        // Recognizes DNs built by getDn by their connector id and base suffix.
        return "[virtual]".equals(group.getConnectorId()) && group.getRelativeDn().endsWith(STATION_GROUPS_BASE);
    }

    public boolean matches(String hostname) {
        // A null hostname never matches; otherwise the entire hostname must match the pattern, not
        // just part of it.
        return hostname != null && hostnamePattern.matcher(hostname).matches();
    }
}

/*
 * Turns lists of configuration sections into the service's model objects: dynamic groups keyed by
 * instance id, user group sources built by the directory connector each section names, and station
 * groups keyed by their DN string. Each converter walks its sections in order, and an exception
 * from one section stops the whole conversion.
 */
package cz.drabevex.sso.services.dynamicgroups;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.LDAPService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ConfigUtils {
    private ConfigUtils() {
    }

    public static Map<String, DynamicGroup> toDynamicGroups(List<ConfigSection> instances) {

        Map<String, DynamicGroup> groups = new HashMap<>();
        for (ConfigSection cs : instances) {
            DynamicGroup dynamicGroup = toDynamicGroup(cs);
            // Sections sharing an id collapse to one entry, and the later section wins.
            groups.put(dynamicGroup.getId(), dynamicGroup);
        }
        return groups;
    }

    private static DynamicGroup toDynamicGroup(ConfigSection cs) {
        return new DynamicGroup(cs.getInstanceID(), cs.get("displayName"), cs.get("description"));
    }


    public static List<UserGroupSource> toUserGroupSources(LDAPService ldapService, List<ConfigSection> instances) throws InvalidParamException {

        List<UserGroupSource> sources = new ArrayList<>(instances.size());
        for (ConfigSection cs : instances) {
            // Keeps section order; an InvalidParamException from any section aborts the whole
            // list.
            UserGroupSource source = toUserGroupSource(ldapService, cs);
            sources.add(source);
        }
        return sources;
    }

    private static UserGroupSource toUserGroupSource(LDAPService ldapService, ConfigSection cs) throws InvalidParamException {
        String connectorId = cs.get("connector");
        // The section's connector key selects the connector, which then parses the section into a
        // source itself.
        DirectoryConnector connector = ldapService.getConnector(connectorId);
        return connector.createUserGroupSource(cs);
    }

    public static Map<String, StationGroup> toStationGroups(List<ConfigSection> instances) {

        Map<String, StationGroup> groups = new HashMap<>();
        for (ConfigSection cs : instances) {
            StationGroup stationGroup = toStationGroup(cs);
            // Keyed by the inner DN string of the group's ConnectorDn; sections with the same DN
            // keep only the later one.
            groups.put(stationGroup.getDn().getDn(), stationGroup);
        }
        return groups;
    }

    public static StationGroup toStationGroup(ConfigSection cs) {

        String id = cs.getInstanceID();
        String displayName = cs.get("displayName");
        String regex = cs.get("hostnameRegex");
        // An invalid regex makes Pattern.compile throw. The pattern must match the whole host
        // name; an empty one (read as null) matches none.
        return new StationGroup(id, displayName, Pattern.compile(regex == null ? "" : regex));
    }


}

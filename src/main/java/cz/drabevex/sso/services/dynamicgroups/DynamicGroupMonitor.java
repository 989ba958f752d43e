/*
 * Receives notice when InMemoryDynamicGroupService.set changes a group's dynamic group, either as
 * the group's member DNs or as a station hostname pattern. An empty Optional means no dynamic
 * group.
 */
package cz.drabevex.sso.services.dynamicgroups;

import cz.drabevex.sso.services.DynamicGroup;

import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public interface DynamicGroupMonitor {
    void onDynamicGroupChanged(Set<String> userIds, Optional<DynamicGroup> dg);

    void onDynamicGroupChanged(Pattern hostnamePattern, Optional<DynamicGroup> dg);
}

/*
 * Tracks which dynamic group is attached to each directory user group and each configured station
 * group, and answers which dynamic group applies to a user. Assignments live in a static map that
 * refreshGroups rebuilds from the user group sources and station groups once the refresh interval
 * has passed, reached through groupAssignments. set attaches a dynamic group and records in a
 * second static map which group each member user came through. forUser reads that map first, then
 * matches the client host name against station groups.
 */
package cz.drabevex.sso.services.dynamicgroups;

import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.DynamicGroupAssignment;
import cz.drabevex.sso.services.DynamicGroupService;
import cz.drabevex.sso.services.LDAPService;
import cz.drabevex.sso.services.UserInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryDynamicGroupService implements DynamicGroupService {

    private static final Logger log = LoggerFactory.getLogger(InMemoryDynamicGroupService.class);

    /**
     * Maps each user's DN to the group it was last assigned through by set; a later set for
     * another group containing the same user overwrites the entry. Static, so shared by every
     * instance.
     */
    static final Map<ConnectorDn, ConnectorDn> userToGroup = new ConcurrentHashMap<>();
    /**
     * Keyed by user group or station group DN; refreshGroups swaps in a whole new map with one
     * volatile write, so readers see either the old map or the new one, never one half built.
     */
    static volatile Map<ConnectorDn, DynamicGroupAssignment> cachedGroupAssignments = new ConcurrentHashMap<>();
    /**
     * Instant.MIN marks the cache as stale: the time elapsed since it far exceeds any interval, so
     * the next access refreshes.
     */
    private volatile Instant lastCacheRefresh = Instant.MIN;
    private Duration cacheRefreshInterval = Duration.ofMinutes(10);

    private Map<String, DynamicGroup> dynamicGroups;

    private List<UserGroupSource> userGroupSources;

    private final LDAPService ldapService;
    private DynamicGroupMonitor monitor;
    private final Map<String, StationGroup> stationGroups;


    public InMemoryDynamicGroupService(LDAPService ldapService,
                                       List<ConfigSection> dgInstances,
                                       List<ConfigSection> ugInstances,
                                       List<ConfigSection> sgInstances
    ) throws InvalidParamException {

        this.ldapService = ldapService;

        // dynamicGroups must be filled before removeInvalidCachedAssignments reads its ids, and
        // the sources need the LDAP service to resolve their connectors.
        dynamicGroups = ConfigUtils.toDynamicGroups(dgInstances);
        userGroupSources = ConfigUtils.toUserGroupSources(ldapService, ugInstances);
        stationGroups = ConfigUtils.toStationGroups(sgInstances);


        // The static map may still hold entries from an earlier instance; this drops those whose
        // dynamic group is no longer configured.
        removeInvalidCachedAssignments();

    }


    @Override
    public void setMonitor(DynamicGroupMonitor monitor) {
        // Must be called before set, because both branches of set notify the monitor.
        this.monitor = monitor;
    }


    /**
     * Java monitors are reentrant, so shouldRefreshGroups can lock again while groupAssignments
     * already holds this lock.
     */
    private Object assignmentLock = new Object();

    /**
     * Every refresh runs under the lock and only the first caller performs a due one. Returns the
     * map current after the refresh.
     */
    private Map<ConnectorDn, DynamicGroupAssignment> groupAssignments() {
        if (shouldRefreshGroups()) {
            synchronized (assignmentLock) {
                // refreshGroups moves lastCacheRefresh forward first, so a thread that waited on
                // the lock finds this second check false.
                if (shouldRefreshGroups()) {
                    refreshGroups();
                }
            }
        }
        return cachedGroupAssignments;
    }

    private boolean shouldRefreshGroups() {
        boolean refresh;
        synchronized (assignmentLock) {
            long minutes = Duration.between(lastCacheRefresh, Instant.now()).toMinutes();
            long intervalMinutes = cacheRefreshInterval.toMinutes();
            int diff = Duration.between(lastCacheRefresh, Instant.now()).compareTo(cacheRefreshInterval);
            int diff2 = Duration.between(lastCacheRefresh, Instant.now()).compareTo(cacheRefreshInterval);
            // Only strictly more than the interval counts: with the default ten minutes, exactly
            // 10:00 since the last refresh gives false and 10:00.001 gives true.
            refresh = Duration.between(lastCacheRefresh, Instant.now()).compareTo(cacheRefreshInterval) > 0;
        }
        return refresh;
    }


    private void removeInvalidCachedAssignments() {
        Set<String> dynamicGroupIds = getDynamicGroupIds();

        // An assignment survives only if its dynamic group id is a configured key; one with no
        // dynamic group maps to null and is removed unless null is a key.
        cachedGroupAssignments.entrySet().removeIf(e -> !dynamicGroupIds.contains(e.getValue().getDynamicGroup().map(g -> g.getId()).orElse(null)));
    }

    private Set<String> getDynamicGroupIds() {
        return dynamicGroups.entrySet().stream().map(v -> v.getKey()).collect(Collectors.toSet());
    }

    @Override
    public Map<String, DynamicGroup> groups() {
        return dynamicGroups;
    }

    @Override
    public List<DynamicGroupAssignment> assignments() {
        return groupAssignments().entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());
    }

    @Override
    public String groupName(ConnectorDn cdn) {

        DynamicGroupAssignment asgn = groupAssignments().get(cdn);
        if (asgn != null) {
            // Prefers the display name and falls back to the plain name when it is blank; a DN
            // absent from the current assignments gives the literal <unknown>.
            return StringUtils.isBlank(asgn.getUserGroup().getDisplayName()) ? asgn.getUserGroup().getName() : asgn.getUserGroup().getDisplayName();
        }
        return "<unknown>";
    }


    private void refreshGroups() {
        // Set before the sources are read, so a refresh that throws part way still counts as done
        // until the interval passes again or invalidateGroupCache is called.
        lastCacheRefresh = Instant.now();

        // Groups no longer returned by a source that was read drop out; a failing source keeps its
        // cached groups for its connector. Groups still returned keep their
        // existing assignment object and its dynamic group.
        Map<ConnectorDn, DynamicGroupAssignment> newAssignments = new ConcurrentHashMap<>();

        for (UserGroupSource groupSource : userGroupSources) {
            DirectoryConnector connector = groupSource.getConnector();
            Messages msg = new Messages();
            boolean readFailed = false;
            try {
                List<LDAPObject> groups = groupSource.readGroups(msg);
                for (LDAPObject group : groups) {
                    UserGroup userGroup = new UserGroup(
                            connector.getID(),
                            group.getName(),
                            group.getDisplayName(),
                            group.getDn(),
                            group.getRdn(),
                            "",
                            Collections.EMPTY_SET
                    );
                    ConnectorDn userGroupDn = ConnectorDn.withBaseDN(connector.getID(), connector.getSearchBase(), group.getDn());

                    // A group seen for the first time starts without a dynamic group.
                    DynamicGroupAssignment assignment = cachedGroupAssignments.get(userGroupDn);
                    if (assignment != null) {
                        newAssignments.put(userGroupDn, assignment);
                        continue;
                    }
                    newAssignments.put(userGroupDn, new DynamicGroupAssignment(userGroup, Optional.empty()));
                }
            } catch (InvalidParamException e) {
                log.error("Error reading user groups from connector '" + connector.getID() + "' with user group source '" + groupSource + "'!", e);
                readFailed = true;
            }
            // a source reports a directory outage as an error message, not as an exception
            if (readFailed || msg.contains(Message.Severity.ERROR)) {
                // putIfAbsent lets entries already read in this pass win over cached copies;
                // station group entries are skipped because the loop below re-adds them.
                cachedGroupAssignments.forEach((dn, a) -> {
                    if (Objects.equals(connector.getID(), dn.getConnectorId()) && !StationGroup.is(dn))
                        newAssignments.putIfAbsent(dn, a);
                });
            }

            msg.getMessages().stream()
                    .filter(m -> m.getSeverity() == Message.Severity.ERROR)
                    .forEach(m -> log.error("Error reading user groups from connector '" + connector.getID() + "' with user group source '" + groupSource + "': " + m.getMessage()));
        }


        // Every configured station group gets an entry on each refresh, whatever the sources
        // returned, while cached station groups no longer configured are not carried over.
        for (StationGroup sg : stationGroups.values()) {
            ConnectorDn stationGroupDn = sg.getDn();
            DynamicGroupAssignment assignment = cachedGroupAssignments.get(stationGroupDn);
            if (assignment != null) {
                newAssignments.put(stationGroupDn, assignment);
                continue;
            }
            UserGroup stationGroup = new UserGroup(
                    stationGroupDn.getConnectorId(),
                    sg.getId(),
                    sg.getDisplayName(),
                    stationGroupDn.getRelativeDn(),
                    stationGroupDn.toString(),
                    "",
                    Collections.EMPTY_SET);

            newAssignments.put(stationGroupDn, new DynamicGroupAssignment(stationGroup, Optional.empty()));
        }

        cachedGroupAssignments = newAssignments;
    }


    @Override
    public Optional<DynamicGroup> forUserGroup(ConnectorDn group) {
        // A group not present in the current assignments has no dynamic group.
        return Optional.ofNullable(groupAssignments().get(group)).flatMap(a -> a.getDynamicGroup());
    }

    @Override
    public Optional<DynamicGroup> forUser(UserInfo userInfo) {
        // A dynamic group reached through the user's own group assignment wins, and the client
        // host name is tried only when that yields nothing.
        Optional<DynamicGroup> dynamicGroup = forUser(userInfo.getConnectorDn());
        if (!dynamicGroup.isPresent())
            dynamicGroup = forStation(userInfo.getClientInfo().getClientHostname());
        return dynamicGroup;
    }

    private Optional<DynamicGroup> forUser(ConnectorDn user) {
        Optional<ConnectorDn> group = Optional.ofNullable(userToGroup.get(user));
        // Reads the map without triggering a refresh and keeps one snapshot for the lookup; a
        // group that has dropped out maps to null, which Optional.map turns into empty.
        Map<ConnectorDn, DynamicGroupAssignment> assignments = cachedGroupAssignments;
        return group.map(cdn -> assignments.get(cdn))
                .flatMap(assignment -> assignment.getDynamicGroup());
    }

    private Optional<DynamicGroup> forStation(String hostname) {

        // Walks station groups in HashMap order and returns the first one that matches the host
        // name and has a dynamic group; matching groups without one are skipped.
        for (Map.Entry<String, StationGroup> e : stationGroups.entrySet()) {
            StationGroup sg = e.getValue();
            if (sg.matches(hostname)) {
                Map<ConnectorDn, DynamicGroupAssignment> assignments = groupAssignments();
                DynamicGroupAssignment assignment = assignments.get(sg.getDn());
                Optional<DynamicGroup> dg = assignment.getDynamicGroup();
                if (dg.isPresent())
                    return dg;
            }
        }

        return Optional.empty();
    }


    @Override
    public void set(ConnectorDn group, Optional<String> dynamicGroupId) {
        try {
            // An id that is not configured maps to null, which Optional.map turns into empty, so
            // it clears the assignment just as an empty id does.
            Optional<DynamicGroup> dynamicGroup = toDynamicGroup(dynamicGroupId);
            DynamicGroupAssignment assignment = groupAssignments().get(group);
            if (StationGroup.is(group)) {
                StationGroup stationGroup = stationGroups.get(group.getDn());
                if (stationGroup == null)
                    throw new InvalidParamException("Station Group with DN '" + group.getRelativeDn() + "' not found.", "stationGroupDn");

                // Changing the shared assignment object is what keeps the choice, since
                // refreshGroups reuses that object on later refreshes.
                assignment.setDynamicGroup(dynamicGroup);
                monitor.onDynamicGroupChanged(stationGroup.getHostnamePattern(), dynamicGroup);

            } else {
                if (assignment == null)
                    throw new InvalidParamException("User Group with DN '" + group.getRelativeDn() + "' not found.", "userGroupDn");
                // Each member DN is stored against this group so that forUser can find the user
                // later, with the key built the same way as in refreshGroups.
                Set<String> users = ldapService.resolveGroupMembers(group.getConnectorId(), group.getDn());
                String baseDn = ldapService.getConnector(group.getConnectorId()).getSearchBase();
                users.forEach(userDn -> {

                    ConnectorDn dn = userToGroup.put(ConnectorDn.withBaseDN(group.getConnectorId(), baseDn, userDn), group);
                });


                assignment.setDynamicGroup(dynamicGroup);
                monitor.onDynamicGroupChanged(users, dynamicGroup);
            }
        } catch (DirectoryException | InvalidParamException e) {
            throw new AppRuntimeException(e);
        }
    }

    private Optional<DynamicGroup> toDynamicGroup(Optional<String> dynamicGroupId) {
        return dynamicGroupId.map(id -> dynamicGroups.getOrDefault(id, null));
    }

    @Override
    public void invalidateGroupCache() {
        // A volatile write without the lock; the next call to groupAssignments sees the cache as
        // stale and rebuilds it.
        lastCacheRefresh = Instant.MIN;
    }
}

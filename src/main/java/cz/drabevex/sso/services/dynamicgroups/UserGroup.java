/*
 * Holds a directory group's identity and descriptive data, identified by connector id and full DN.
 * Equality and hashing look only at those two fields and ignore case in the DN. Two objects built
 * from differently cased DNs of the same group are therefore equal, and members are kept in a
 * case-insensitive sorted set.
 */
package cz.drabevex.sso.services.dynamicgroups;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class UserGroup {

    private String connectorId;
    private String fdn;
    private String rdn;
    private String name;
    private String displayName;
    private String description;
    /**
     * The case-insensitive order stores member DNs that differ only in case just once.
     */
    private final Set<String> members = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);


    public UserGroup(String connectorId, String name, String displayName, String fdn, String rdn, String description, Collection<String> memberDNs) {
        this.connectorId = connectorId;
        this.name = name;
        this.displayName = displayName;
        this.fdn = fdn;
        this.rdn = rdn;
        this.description = description;
        this.members.addAll(memberDNs);
    }

    /**
     * Leaves name, display name, rdn and description null and members empty, which is enough for
     * equality lookups.
     */
    public UserGroup(String connectorId, String fdn) {
        this.connectorId = connectorId;
        this.fdn = fdn;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public String getFdn() {
        return fdn;
    }

    public String getRdn() {
        return rdn;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
    /**
     * fdn takes part in hashCode, so changing it while the object sits in a hash-based collection
     * makes it unfindable there.
     */
    public void setFdn(String fdn) {
        this.fdn = fdn;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * Returns the live set, so callers' changes affect this group.
     */
    public Set<String> getMembers() {
        return members;
    }
    @Override
    public int hashCode() {
        // Uppercasing the DN keeps the hash consistent with the case-insensitive comparison in
        // equals; connectorId and fdn must both be non-null.
        return connectorId.hashCode() * 92821 + fdn.toUpperCase().hashCode();
    }
    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if(other instanceof UserGroup) {
            // Connector ids compare exactly, DNs ignoring case.
            ret = ((UserGroup) other).getConnectorId().equals(connectorId)
                    && ((UserGroup) other).getFdn().equalsIgnoreCase(fdn);
        }
        return ret;
    }
    @Override
    public String toString() {
        return connectorId + "/" + fdn;
    }
}

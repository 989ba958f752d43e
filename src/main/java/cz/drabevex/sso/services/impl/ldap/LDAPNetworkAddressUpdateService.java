/*
 * Keeps, for each user who authenticated through this service's own connector, the set of IP
 * addresses seen at login and removes them at logout, and writes that set into the user's network
 * address attribute in LDAP. onAuth and onLogout change only the in-memory map keyed by user FDN.
 * update takes the per-user lock and a pooled connection, then updateUser reconciles the stored
 * attribute values with the tracked set in one batched modify. Events from other connectors, and
 * updates for users never seen at login, leave LDAP untouched.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.NetworkAddressUpdateService;
import cz.drabevex.sso.services.UserInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPNetworkAddressUpdateService implements NetworkAddressUpdateService {

    /**
     * User FDN to tracked addresses; entries are created on first login and are never removed from
     * the map, only emptied of addresses.
     */
    private final Map<String, UserAddressInfo> addressMap = new TreeMap<>();
    private final LDAPConnector connector;

    private final static Logger log = LoggerFactory.getLogger(LDAPNetworkAddressUpdateService.class);

    public LDAPNetworkAddressUpdateService(LDAPConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onKeepAlive(String ipAddress) {
        // no-op
    }

    @Override
    public void onPing(String ipAddress) {
        // no-op
    }

    @Override
    public void onAuth(UserInfo user) {
        // Events from users of other connectors are ignored, so each service instance tracks only
        // its own directory.
        if (connector.getID().equals(user.getConnectorID())) {
            UserAddressInfo addrInfo = addressMap.get(user.getFDN());
            if (addrInfo == null) {
                addrInfo = new UserAddressInfo(user.getConnectorID(), user.getFDN());
                addressMap.put(user.getFDN(), addrInfo);
            }
            addrInfo.addAddress(user.getIpAddress());
        }
    }

    @Override
    public void onLogout(UserInfo user) {
        if (connector.getID().equals(user.getConnectorID())) {
            // A logout for a user with no entry is ignored rather than creating an empty one.
            UserAddressInfo userInfo = addressMap.get(user.getFDN());
            if (userInfo != null) {
                userInfo.removeAddress(user.getIpAddress());
            }
        }
    }

    @Override
    public void onHWTokenInfoUpdated(UserInfo user) {
        // no-op
    }

    @Override
    public void onDynamicGroupChanged(UserInfo user, Optional<DynamicGroup> dynamicGroup) {
        // no-op
    }

    @Override
    public void onForceDisconnect(String ip) {
        // no-op
    }

    @Override
    public void update(String userFDN) {
        UserAddressInfo userInfo = addressMap.get(userFDN);
        if (userInfo != null) {
            LDAPConnection conn;
            try {
                // The lock is taken before a connection is fetched, and the outer finally unlocks
                // even if getting the connection fails; the inner finally returns the connection
                // to the connector whatever updateUser does.
                connector.accessLock(userFDN);
                conn = connector.getConnection();
                try { 
                    updateUser(conn, userFDN, userInfo);
                } finally {
                    connector.releaseConnection(conn);
                }
            } catch (LDAPException e) {             
                log.error("LDAP error", e);
            } catch (Exception e) {
                log.error("LDAP error", e);
            } finally {
                connector.accessUnlock(userFDN);
            }
        }
    }
    
    /**
     * Returns true when the entry already matched or the batch modify succeeded, and false when
     * reading or modifying fails; errors are logged, not thrown. Example: tracked {A, B}, stored
     * {B, C}: B is kept, C is deleted, A is added, giving two modifications.
     */
    public boolean updateUser(LDAPConnection conn, String userFDN, UserAddressInfo info) {
        boolean ret = false;

        final String networkAddressAttributeName = connector.getNetworkAddressAttribute();
        final String[] attrsToRead = {networkAddressAttributeName, "objectClass"};
        try {
            LDAPEntry user = conn.read(userFDN, attrsToRead);
            connector.ensureUserSchemaExtension(conn, user);
            List<LDAPModification> modList = new ArrayList<>(10);
            LDAPAttribute networkAddress = user.getAttribute(networkAddressAttributeName);
            // Starts as every tracked address; each one already stored is struck out below, so
            // whatever remains must be added.
            Set<String> addSet = new TreeSet<>(info.getAddress());

            if (networkAddress != null) {
                for (Enumeration<?> values = networkAddress.getByteValues(); values.hasMoreElements(); ) {
                    byte[] addr = (byte[]) values.nextElement();
                    String ipAddr = NetworkAddress.toString(addr);
                    // A stored value that does not convert to an address string is deleted
                    // outright.
                    if (ipAddr == null) {
                        modList.add(LDAP.deleteAttr(networkAddressAttributeName, addr));
                    } else {
                        addSet.remove(ipAddr);
                        if (!info.hasAddress(ipAddr)) {
                            modList.add(LDAP.deleteAttr(networkAddressAttributeName, addr));
                        }
                    }
                }
            }

            for (String ipAddr : addSet) {
                modList.add(LDAP.addAttr(networkAddressAttributeName, NetworkAddress.toBytes(ipAddr)));
            }

            // An empty list means the entry already matches, which counts as success without a
            // modify call.
            if (!modList.isEmpty()) {
                log.debug("modifications: " + modList.size());
                try {
                    // All deletes and adds go in a single modify request, so they succeed or fail
                    // together.
                    conn.modify(userFDN, LDAP.modifyBatch(modList));
                    ret = true;
                } catch (LDAPException e) {
                    log.error("Network address update failed", e);
                }
                modList.clear();
            } else {
                ret = true;
            }
        } catch (LDAPException e) {
            log.error("LDAP error", e);
        }
        
        return ret;
    }
            
}

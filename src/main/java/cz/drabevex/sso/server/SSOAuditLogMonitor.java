/*
 * Writes audit log entries for SSO monitor events. An authentication is recorded with the client
 * IP address, the user's FDN, connector ID and auth method; a logout is recorded with the IP
 * address and FDN. Every other monitor callback does nothing, so keep-alives, pings, token
 * updates, group changes and forced disconnects leave no audit record.
 */
package cz.drabevex.sso.server;

import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuthAuditRecord;
import cz.drabevex.logging.audit.LogoutAuditRecord;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.SSOMonitor;
import cz.drabevex.sso.services.UserInfo;

import java.util.Optional;

class SSOAuditLogMonitor implements SSOMonitor {

    @Override
    public void onAuth(UserInfo user) {
        AuditLog.log(new AuthAuditRecord(user.getIpAddress(),  user.getFDN(),user.getConnectorID(),user.getAuthMethod()));
        
    }

    @Override
    public void onLogout(UserInfo user) {
        AuditLog.log(new LogoutAuditRecord(user.getIpAddress(),  user.getFDN()));
    }

    @Override
    public void onKeepAlive(String ipAddress) {
        
    }

    @Override
    public void onHWTokenInfoUpdated(UserInfo user) {
        
    }

    @Override
    public void onDynamicGroupChanged(UserInfo user, Optional<DynamicGroup> dynamicGroup) {
        
    }

    @Override
    public void onPing(String ipAddress) {
        
    }

    @Override
    public void onForceDisconnect(String ip) {
        
    }

}

/*
 * Bundles an authenticated user with its roles and a last-access time in milliseconds, which is
 * set at construction and refreshed by touch.
 */
package cz.drabevex.sso.server;

import cz.drabevex.sso.services.UserInfo;

import java.util.List;

import org.restlet.security.Role;

/**
 * Trida obsahujici informace o authenticovanem uzivateli
 *
 */
class AuthInfo {

    private final UserInfo user;
    private final List<Role> roles;

    AuthInfo(UserInfo user, List<Role> roles) {
        super();
        this.user = user;
        this.roles = roles;
    }

    /**
     * Uses wall-clock milliseconds, so differences between getLastAccess values give idle time in
     * milliseconds.
     */
    void touch() {
        lastAccess = System.currentTimeMillis();
    }

    UserInfo getUser() {
        return user;
    }

    long getLastAccess() {
        return lastAccess;
    }

    List<Role> getRoles() {
        return roles;
    }
    private long lastAccess = System.currentTimeMillis();
}

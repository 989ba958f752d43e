/*
 * Runnable that calls update for one user FDN on the given service, so that user's directory write
 * runs on whatever thread executes it.
 */
package cz.drabevex.sso.services.impl.ldap;

import cz.drabevex.sso.services.NetworkAddressUpdateService;

public class LDAPNetworkAddressUpdateTask implements Runnable {

    private final NetworkAddressUpdateService addrService;
    private final String userFDN;

    public LDAPNetworkAddressUpdateTask(NetworkAddressUpdateService addrService, String userFDN) {
        this.addrService = addrService;
        this.userFDN = userFDN;
    }

    @Override
    public void run() {
        addrService.update(userFDN);
    }

}

package cz.drabevex.sso.services.auth.impl;

import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LDAPTaskExecutor;
import cz.drabevex.sso.services.LoggingContext;
import cz.drabevex.sso.services.ManualAuthProcessor;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIDAuthMethod extends AbstractLDAPAuthMethod {

    private static final Logger log = LoggerFactory.getLogger(UIDAuthMethod.class);

    public UIDAuthMethod(boolean enabled, LDAPConnector connector) {
        super(enabled, connector);
    }

    @Override
    public boolean match(String authId) {
        // Only these two prefixes are accepted, which lets auth strip the prefix without checking
        // it again.
        return authId.startsWith("manual://") || authId.startsWith("uid://");
    }

    @Override
    public boolean auth(final AuthContext auth, String[] args) {
        boolean ret = false;
        auth.debug("UID auth requested");
        if(enabled) {
            final String challengeFDN = args[1];
            String userName;
            if(challengeFDN.startsWith("manual://")) {
                userName = challengeFDN.substring(9);
            } else {
                userName = challengeFDN.substring(6);
            }
            // The auth id is recorded with the full challenge before the asynchronous lookup
            // begins.
            auth.setAuth("U", challengeFDN);
            findUIDAuthUser(userName, auth, connector.getTaskExecutor());
            ret = true;
        } else {
            auth.failed(false,
                    "UID authentication not enabled!",
                    "UID authentication not enabled on connector '" + connector.getID() + "'!");
        }
        return ret;
    }


    public void findUIDAuthUser(String userId, final ManualAuthProcessor authProcessor, LDAPTaskExecutor executor) {
        if(log.isDebugEnabled()) {
            log.debug("UID auth: find user '" + userId + "' by attribute '" + connector.getUserIdAttribute());
        }
        // Passes null for the login attributes; the search runs later on an executor thread and
        // reports back only through authProcessor.
        executor.execute(new UIDAuthTask(connector, userId, null, authProcessor));
    }

    @Override
    public String getName() {
        return "UID";
    }

    @Override
    public String getSubType(String challengeFDN) {
        // Gives the same subtype for every challenge; the argument is not read.
        return "UID";
    }

    @Override
    public void writeConfig(Writer out, LoggingContext logger) throws IOException {

    }

}

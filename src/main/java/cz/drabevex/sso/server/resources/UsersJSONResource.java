/*
 * Answers a GET with a JSON list of users chosen by the required filter query parameter. A filter
 * shaped like an IPv4 address, with or without a slash suffix, is treated as a network and sent to
 * the SSO service's subnet lookup; anything else becomes a name regular expression. Results are
 * sorted with UserInfoIPComparator and converted with toJackson. When the mockUsers setting is
 * true, four fixed sample users are returned instead, unsorted.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserInfoIPComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Form;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersJSONResource extends APIResource {

    private final static Logger log = LoggerFactory.getLogger(UsersJSONResource.class);
    
    @Get
    public JacksonRepresentation<Collection<UserInfo>> getUsersByName() throws ServiceException {
        Form form = getReference().getQueryAsForm();
        String filter = form.getFirstValue("filter");
        
        // A missing parameter fails with a message key. An empty value passes this check and later
        // matches every name.
        if (filter == null) {
            throw new IllegalArgumentException("m:cfg.err.valuemissing");
        }

        KeyShieldServiceLocator serviceLocator = KeyShieldServiceLocator.getInstance();
        // Mock mode is checked after the parameter check, so filter is still required even for
        // sample data.
        if (serviceLocator.getConfig().getBoolean("mockUsers")){
            return mockUsers();                
        }

        List<UserInfo> users = null;
        boolean netFilter = false;
        
        if (StringUtils.isNotBlank(filter)) {
            if (filter.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])/.*")) {
                netFilter = true;
            } else if (filter.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])")) {
                netFilter = true;
                
                // default mask
                filter += "/32";
            }
        }
        
        if (netFilter) {
            users = getUsersBySubnet(filter);
        } else {
            // Blank filters and anything not shaped like an address end up here as a name search.
            users = getUsersByName(filter);
        }
        
        // Sorts the list returned by the service in place.
        Collections.sort(users, new UserInfoIPComparator());

        return toJackson(users);
    }

    private List<UserInfo> getUsersBySubnet(String filter) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.debug("Getting users matching net filter :" + filter);
        }

        List<UserInfo> users = getSSOService().getUsersByIPNet(filter);

        if (log.isDebugEnabled()) {
            log.debug("Users matching net filter " + filter + ": " + users.size());
        }

        return users;
    }
    
    private List<UserInfo> getUsersByName(String filter) throws ServiceException {
        String regex = filterToRegex(filter);

        if (log.isDebugEnabled()) {
            log.debug("Getting users matching name: " + regex);
        }

        List<UserInfo> users = getSSOService().getUsersByName(regex);

        if (log.isDebugEnabled()) {
            log.debug("Users matching name " + regex + ": " + users.size());
        }

        return users;
    }
    
    /**
     * Turns the filter into a match-anywhere regular expression unless it is anchored: * gives .*,
     * adm gives .*adm.*, ^adm gives ^adm.* and adm$ gives .*adm$. Other regex characters pass
     * through unchanged, so the filter itself acts as a pattern, and an empty one gives .*.*.
     */
    private String filterToRegex(String filter) {
        String regex;
        if ("*".equals(filter)) {
            regex = ".*";
        } else {
            regex = (filter.startsWith("^") ? "" : ".*") +
                    filter +
                    (filter.endsWith("$") ? "" : ".*");
        }

        return regex;
    }
    
    private JacksonRepresentation<Collection<UserInfo>> mockUsers() {
        List<UserInfo> users = new ArrayList<UserInfo>();
        // The four entries differ in IP, user name, one-letter value, age (100 to 400 seconds
        // before now) and session id; they all share the same ConnectorDn values.
        users.add(UserInfo.getInstance(true, "192.168.0.1", false, new ConnectorDn("DUMMY","cn=user1,o=org","cn=user1,o=org"), "user1", "E", System.currentTimeMillis() - 100000,null,"HWTOKEN",null,null,"dummy_session_0"));                
        users.add(UserInfo.getInstance(true, "192.168.0.2", false, new ConnectorDn("DUMMY","cn=user1,o=org","cn=user1,o=org"), "user2", "L", System.currentTimeMillis() - 200000,null,"HWTOKEN",null,null,"dummy_session_1"));                
        users.add(UserInfo.getInstance(true, "192.168.0.3", false, new ConnectorDn("DUMMY","cn=user1,o=org","cn=user1,o=org"), "user3", "A", System.currentTimeMillis() - 300000,null,"HWTOKEN",null,null,"dummy_session_2"));                
        users.add(UserInfo.getInstance(true, "192.168.0.4", false, new ConnectorDn("DUMMY","cn=user1,o=org","cn=user1,o=org"), "user4", "U", System.currentTimeMillis() - 400000,null,"HWTOKEN",null,null,"dummy_session_3"));                
        return toJackson(users);
    }
}

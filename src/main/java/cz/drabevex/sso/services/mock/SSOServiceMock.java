/*
 * Fixed-answer implementation of the SSO service contract: the IP, name and network lookups each
 * return one dummy user bound to a placeholder connector, and the user count is constant. The name
 * and network searches ignore their filter strings. No state is kept between calls, so results
 * depend only on the arguments. Session lookups and the user list return null, every boolean
 * operation returns false, and every void method does nothing.
 */
package cz.drabevex.sso.services.mock;

import cz.drabevex.sso.services.AuthFilter;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.SSOMonitor;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class SSOServiceMock implements SSOService {
    @Override
    public UserInfo getUserInfoByIP(String ipAddress, String[] attributes, boolean noPing) {
        UserInfo user = new UserInfo((String) null);
        if ((ipAddress != null) && !ipAddress.equals("127.0.0.2")) {
            user.setDn(new ConnectorDn("DUMMY_CONNECTOR", "cn=dummyUser,o=org", "cn=dummyUser,o=org"));
        }
        return user;
    }

    @Override
    public List<UserInfo> getUsersByName(String nameRegExFilter) throws ServiceException {
        List<UserInfo> userList = new ArrayList<>(10);
        // The filter argument is not consulted; each call builds a fresh one-element list holding
        // the same dummy entry as the network search.
        userList.add(UserInfo.getInstance(true, "127.0.0.1", false,
        		new ConnectorDn("DUMMY_CONNECTOR", "cn=dummyUser1,o=org", "cn=dummyUser1,o=org"), null,
                "E", 0L, null, "DUMMY_METHOD", null, null, "dymmy_session_0"));
        return userList;
    }

    @Override
    public List<UserInfo> getUsersByIPNet(String netRegExFilter) throws ServiceException {
        List<UserInfo> userList = new ArrayList<>(10);
        userList.add(UserInfo.getInstance(true, "127.0.0.1", false,
        		new ConnectorDn("DUMMY_CONNECTOR", "cn=dummyUser1,o=org", "cn=dummyUser1,o=org"), null,
                "E", 0L, null, "DUMMY_METHOD", null, null, "dymmy_session_0"));
        return userList;
    }

    @Override
    public int getUserCount() {
        // Constant, matching the single entry returned by the name and network searches.
        return 1;
    }

    @Override
    public void stop() {

    }

    @Override
    public void addObserver(final SSOMonitor monitor) {

    }

	@Override
	public boolean auth(final UserInfo userInfo) {
		return false;
	}

	@Override
	public void logout(final UserInfo session, final String cause) {

	}

	@Override
	public void keepAlive(final String ip) {

	}

	@Override
	public boolean keepAlive(final String ip, final String connectorId, final String loginName) {
        return false;
    }

    @Override
	public boolean updateHWTokenInfo(final String ipAddress, final String tokenId) {
        return false;
    }

	@Override
	public boolean updateSessionHWTokenInfo(final String sessionId, final String tokenId) {
        return false;
    }

	@Override
	public boolean checkHWToken(final String ipAddress, final String tokenId) {
        return false;
    }

	@Override
	public void onHWTokenMonitor(final String ipAddress, final String tokenId) {

	}

	@Override
	public void addAuthFilter(final AuthFilter authFilter) {

	}

	@Override
	public UserInfo getUserInfoByIP(final String ip, final boolean refresh) {
		// Delegates with no attribute list, passing the refresh flag through as the noPing
		// argument.
		return getUserInfoByIP(ip, null, refresh);
	}

	@Override
	public void onDynamicGroupChanged(final UserInfo userInfo, final Optional<DynamicGroup> group) {
		//do nothing
	}

	@Override
	public UserInfo getUserInfoBySession(String sessionID) {
		return null;
	}

	@Override
	public UserInfo getUserInfoBySession(String sessionID, String[] attributes) {
		return null;
	}

	@Override
	public Collection<UserInfo> getUserList() {
		return null;
	}

	@Override
	public void ping(String userIP) {
	}

	@Override
	public void onPingCompleted(String userIP, String debugInfo) {

	}

	@Override
	public void forceDisconnect(String userIP) {
	}
}

/*
 * Service provider that hands out the mock SSO and yellow-message services. It creates one of each
 * per provider and returns the same instances on every call. Lifecycle and diagnostic methods do
 * nothing, the agent count is zero, and the event, role and connection-registry getters return
 * null.
 */
package cz.drabevex.sso.services.mock;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.services.AbstractServiceProvider;
import cz.drabevex.sso.services.EventService;
import cz.drabevex.sso.services.LDAPService;
import cz.drabevex.sso.services.RoleService;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.YellowMessageService;
import cz.drabevex.sso.services.impl.comm.ConnectionRegistryService;

public class ServiceProviderMock extends AbstractServiceProvider {

	private final SSOService ssoService = new SSOServiceMock();
	private final YellowMessageService ymService = new YellowMessageServiceMock();

	/**
	 * The config is never read; both services come from the field initializers, so they exist
	 * before this body runs.
	 */
	public ServiceProviderMock(Config config) {}

	@Override
	public SSOService getSSOService() {
		return ssoService;
	}

	@Override
	public YellowMessageService getYellowMessageService() {
		return ymService;
	}

	@Override
	public void start() throws ServiceException {
	}

	@Override
	public void stop() {
	}

	@Override
	public void diagnose(String target, Messages msgs) {

	}

	@Override
	public int getConnectedAgentCount() {
		return 0;
	}

	@Override
	public EventService getEventService() {
		return null;
	}

	@Override
	public RoleService getRoleService() {
		return null;
	}

	@Override
	public void init(LDAPService ldap) {
	}

	@Override
	public ConnectionRegistryService getConnectionRegistryService() {
		return null;
	}

}

package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.services.impl.comm.ConnectionRegistryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract service provider.
 */
public abstract class AbstractServiceProvider {

	/** connection monitor */
	protected ConnectionMonitor connectionMonitor;

	/** saved SSO monitors */
	protected List<SSOMonitor> ssoMonitors = new ArrayList<SSOMonitor>();

	/**
	 * Sets service property.
	 * 
	 * @param property
	 *            property name
	 * @param propValue
	 *            property value
	 */
	public void setProperty(String property, String propValue) {
		// empty
	}

	/**
	 * Initializes the service provider.
	 * 
	 * @param directoryService
	 *            directory service
	 */
	public abstract void init(LDAPService directoryService);

	/**
	 * Starts the services.
	 * 
	 * @throws ServiceException
	 */
	public abstract void start() throws ServiceException;

	/**
	 * Stops the services.
	 */
	public abstract void stop();

	/**
	 * Diagnoses the service provider.
	 * 
	 * @param provType
	 *            service provider type
	 * @param msgs
	 *            messages to report to
	 */
	public abstract void diagnose(String provType, Messages msgs);

	/**
	 * Returns yellow message service.
	 * 
	 * @return yellow message service
	 */
	public abstract YellowMessageService getYellowMessageService();

	/**
	 * Returns SSO service.
	 * 
	 * @return SSO service
	 */
	public abstract SSOService getSSOService();

	/**
	 * Returns connection registry service.
	 *
	 * @return connection registry service
	 */
	public abstract ConnectionRegistryService getConnectionRegistryService();

	/**
	 * Returns the number of connected agents.
	 * 
	 * @return number of connected agents
	 */
	public abstract int getConnectedAgentCount();

	/**
	 * Sets connection monitor.
	 * 
	 * @param connectionMonitor
	 *            connection monitor
	 */
	public void setConnectionMonitor(ConnectionMonitor connectionMonitor) {
		// Replaces any earlier monitor. Null is stored as given.
		this.connectionMonitor = connectionMonitor;
	}

	/**
	 * Adds SSO monitor.
	 * 
	 * @param ssoMonitor
	 *            the SSO monitor
	 */
	public void addSSOMonitor(SSOMonitor ssoMonitor) {
		// While getSSOService() returns null, monitors are only collected in ssoMonitors and are
		// not registered here. Once the service exists, each monitor is added directly as an
		// observer. Duplicates are not checked on either path.
		SSOService ssos = getSSOService();
		if (ssos == null) {
			ssoMonitors.add(ssoMonitor);
		} else {
			ssos.addObserver(ssoMonitor);
		}
	}

	/**
	 * Returns event service.
	 * 
	 * @return event service
	 */
	public abstract EventService getEventService();

	/**
	 * Returns role service.
	 * 
	 * @return role service
	 */
	public abstract RoleService getRoleService();

}

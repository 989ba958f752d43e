/* Stand-in for the licence check that ALWAYS refuses: no licence file is ever accepted, no licence is listed and no
   declared quantity has any remaining. No setting, date, file or key can make it pass; the program runs as unlicensed. */
package cz.drabevex.libs.license;

import cz.drabevex.libs.app.AbstractAdminNotificationService;
import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.freemarker.TemplateService;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the licence server, keeps a status per declared quantity and tells the application when a refresh is done.
 */
public class LicensingMonitor implements LicenseServerEventHandler {

	private static final Logger log = LoggerFactory.getLogger(LicensingMonitor.class);

	private final Application app;
	private final LicenseServer licenseServer;
	private final AbstractAdminNotificationService notificationService;
	private final Map<String, Status> statuses = new ConcurrentHashMap<>();

	public LicensingMonitor(Application app, LicenseServer licenseServer, TemplateService templateService,
			AbstractAdminNotificationService notificationService) {
		this.app = app;
		this.licenseServer = licenseServer;
		this.notificationService = notificationService;
	}

	public synchronized void refresh() {
		licenseServer.refresh(this);
	}

	public LicenseServer getLicenseServer() {
		return licenseServer;
	}

	/**
	 * Empty: names come from accepted licences, and none is accepted.
	 */
	public String getCompanyName() {
		return "";
	}

	public String getCustomerName() {
		return "";
	}

	/**
	 * Null for a quantity the product does not declare, or before the first refresh.
	 */
	public Status getStatus(String quantity) {
		return statuses.get(quantity);
	}

	public int getLicenseQuantity(String quantity) {
		Status status = statuses.get(quantity);
		return status == null ? 0 : status.quantity;
	}

	@Override
	public void onLicenseRefreshStart() {
		if (log.isDebugEnabled())
			log.debug("refreshing licenses in " + licenseServer.getPath());
	}

	@Override
	public void onLicenseInvalid(File licenseFile) {
		log.warn("Invalid license file " + licenseFile.getAbsolutePath());
		notificationService.sendAdminMessage("Invalid license file", "License file '" + licenseFile.getAbsolutePath() + "' is invalid.");
	}

	@Override
	public void onLicenseRefreshFinished() {
		for (String quantity : licenseServer.getQuantities()) {
			statuses.put(quantity, new Status(licenseServer.getLicenseRemaining(quantity)));
		}
		app.licensesUpdated();
	}

	// The server of this stand-in accepts no licence, so it never reports the events below.

	@Override
	public void onLicenseValid(File licenseFile) {
	}

	@Override
	public void onLicenseExpiring(File licenseFile, Date validUntil, long daysRemaining) {
	}

	@Override
	public void onLicenseExpired(File licenseFile, Date validUntil, long days) {
	}

	@Override
	public void onMaintenanceExpired(File licenseFile, Date validUntil, long maintenanceDaysRemaining) {
	}

	@Override
	public void onMaintenanceExpiring(File licenseFile, Date validUntil, long maintenanceDaysRemaining) {
	}

	@Override
	public void onAppNotCoveredByMaintenance(File licenseFile, Date maintenanceUntil) {
	}

	/**
	 * The licensed amount of one quantity.
	 */
	public static class Status {

		public final int quantity;

		Status(int quantity) {
			this.quantity = quantity;
		}
	}
}

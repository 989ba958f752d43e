/* Stand-in for the licence check that ALWAYS refuses: no licence file is ever accepted, no licence is listed and no
   declared quantity has any remaining. No setting, date, file or key can make it pass; the program runs as unlicensed. */
package cz.drabevex.libs.license;

import java.io.File;
import java.util.Date;

/**
 * Receives the results of a licence refresh, one call per licence file between start and finish.
 */
public interface LicenseServerEventHandler {

	void onLicenseRefreshStart();

	void onLicenseExpiring(File licenseFile, Date validUntil, long daysRemaining);

	void onLicenseExpired(File licenseFile, Date validUntil, long days);

	void onLicenseInvalid(File licenseFile);

	void onLicenseValid(File licenseFile);

	void onMaintenanceExpired(File licenseFile, Date validUntil, long maintenanceDaysRemaining);

	void onMaintenanceExpiring(File licenseFile, Date validUntil, long maintenanceDaysRemaining);

	void onAppNotCoveredByMaintenance(File licenseFile, Date maintenanceUntil);

	void onLicenseRefreshFinished();
}

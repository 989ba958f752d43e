/*
 * Collects license-check events, printing the license file path and a status line to standard
 * output for each result. Expired, invalid and not-covered-by-maintenance results clear
 * validLicense, and only the last of these also sets notCoveredByMaintenance. Nothing sets the
 * flags back, so one bad result stays in force for the life of the object.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.license.LicenseServerEventHandler;
import cz.drabevex.sso.server.ver.AppInfo;

import java.io.File;
import java.util.Date;

final class LicenseStatus implements LicenseServerEventHandler {

  private boolean notCoveredByMaintenance = false;
  private boolean validLicense = true;

  /**
   * @return the validLicense
   */
  public boolean isValidLicense() {
    return validLicense;
  }

  /**
   * @return the notCoveredByMaintenance
   */
  public boolean isNotCoveredByMaintenance() {
    return notCoveredByMaintenance;
  }

  @Override
  public void onLicenseRefreshStart() {
  }

  private void printStatus(File licenseFile, String status) {
    System.out.println("License file '" + licenseFile.getAbsolutePath() + "' : " + status);
  }

  @Override
  public void onLicenseExpiring(File licenseFile, Date validUntil, long daysRemaining) {
    printStatus(licenseFile, "expirinng in " + daysRemaining + " day(s)");
  }

  @Override
  public void onLicenseExpired(File licenseFile, Date validUntil, long days) {
    printStatus(licenseFile, "expired " + days + " day(s) ago");
    validLicense = false;
  }

  @Override
  public void onLicenseInvalid(File licenseFile) {
    printStatus(licenseFile, "invalid licnese file");
    validLicense = false;
  }

  @Override
  public void onLicenseValid(File licenseFile) {
    printStatus(licenseFile, "OK");
  }

  @Override
  public void onMaintenanceExpired(File licenseFile, Date validUntil, long mainenanceDaysRemaining) {
    // Expired or expiring maintenance only prints a message; the validity flags stay unchanged.
    printStatus(licenseFile, "maintenance expired");
  }

  @Override
  public void onMaintenanceExpiring(File licenseFile, Date validUntil, long mainenanceDaysRemaining) {
    printStatus(licenseFile, "maintenance expiring in " + mainenanceDaysRemaining + " day(s)");
  }

  @Override
  public void onAppNotCoveredByMaintenance(File licenseFile, Date maintenanceUntil) {
    printStatus(licenseFile, "maintenance of this version of " + AppInfo.getDisplayName() + " is not covered by the license");
    // Setting both flags means a version outside maintenance also counts as an invalid license.
    notCoveredByMaintenance = true;
    validLicense = false;
  }

  @Override
  public void onLicenseRefreshFinished() {
  }

}

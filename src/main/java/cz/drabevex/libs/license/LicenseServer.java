/* Stand-in for the licence check that ALWAYS refuses: no licence file is ever accepted, no licence is listed and no
   declared quantity has any remaining. No setting, date, file or key can make it pass; the program runs as unlicensed. */
package cz.drabevex.libs.license;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The licence files of one product (productCode) in one directory, with the quantities the product declares.
 */
public class LicenseServer {

	private final String[] quantities;
	private final String path;

	public LicenseServer(String[] quantities, String productCode, String path) {
		this.quantities = quantities;
		this.path = path;
	}

	/**
	 * Ignored: this stand-in verifies no licence, so no key is used.
	 */
	public void setKey(String key) {
	}

	/**
	 * Ignored: maintenance is only checked for an accepted licence, and none is ever accepted.
	 */
	public void setAppMaintenanceDate(Calendar appMaintenanceDate) {
	}

	/**
	 * Ignored, as setAppMaintenanceDate.
	 */
	public void setDefaultMaintenanceEndDate(Calendar defaultMaintenanceEndDate) {
	}

	public String getPath() {
		return path;
	}

	public String[] getQuantities() {
		return quantities;
	}

	/**
	 * True for a quantity that the product declares.
	 */
	public boolean has(String quantity) {
		return Arrays.asList(quantities).contains(quantity);
	}

	/**
	 * Always 0: no licence is accepted, so nothing of any quantity remains.
	 */
	public int getLicenseRemaining(String quantity) {
		return 0;
	}

	/**
	 * The accepted licences: always none.
	 */
	public List<Object> getLicenses() {
		return Collections.emptyList();
	}

	/**
	 * Reports every file of the licence directory to the handler as invalid.
	 */
	public void refresh(LicenseServerEventHandler handler) {
		handler.onLicenseRefreshStart();
		File[] files = new File(path).listFiles(File::isFile);
		if (files != null) {
			for (File file : files) {
				handler.onLicenseInvalid(file);
			}
		}
		handler.onLicenseRefreshFinished();
	}
}

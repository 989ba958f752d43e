package cz.drabevex.sso.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class LicenseUtil {

	/**
	 * Returns the maintenance date, derived from the build date.
	 */
	public static Calendar getMaintenanceDate() {
		//Calendar.getInstance() returns new instance so it's safe to overwrite date by set() method	
		Calendar dt = Calendar.getInstance();
		try {
			// The parse stops after the date, so the time part is ignored and buildDate is
			// midnight in the default zone; ten days back gives 2025-03-28.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			// build date
			Date buildDate = sdf.parse("2025-04-07 15:47:50");
			
			dt.setTime(buildDate);
			
			//Go back ten days from the build date
			dt.add(Calendar.DAY_OF_MONTH, -10);
		}
		catch (ParseException e) {
			// Months are zero-based, so 4 means May: 1 May 2017, keeping the current time of day.
			dt.set(2017, 4, 1);
		}
		
		return dt;
	}

	/**
	 * Returns default maintenance end date, which is the build date.
	 */
	public static Calendar getDefaultMaintenanceEndDate() {
		// build date
		String[] tokens = "2025-04-07 15:47:50".split(" ");
		
		final LocalDate buildDate = LocalDate.parse(tokens[0]);
		final LocalTime buildTime = LocalTime.parse(tokens[1]);
		// Unlike getMaintenanceDate(), this keeps the time part, giving 15:47:50 in the JVM
		// default zone.
		Date date = Date.from(buildDate.atTime(buildTime).atZone(ZoneId.systemDefault()).toInstant());
		
		//Calendar.getInstance() returns new instance so it's safe to overwrite date by set() method	
		Calendar dt = Calendar.getInstance();
		dt.setTime(date);

		return dt;
	}

	private LicenseUtil() {
		throw new AssertionError();
	}
}

/*
 * Formats and parses dates with fixed English patterns, and supplies the current time as a
 * Calendar, Date or Timestamp. Each pattern lives in a ThreadLocal, so every thread reuses its own
 * SimpleDateFormat, since one instance is not safe to share across threads. Only the GMT formatter
 * has a fixed zone; the others use the JVM default zone. The user-facing clock flows from
 * calendar() through now() to timestamp() and printServerTime(), and setCurrentTime() can pin that
 * clock, while the GMT helpers always read the real clock.
 */
package cz.drabevex.sso.utils;

import cz.drabevex.libs.util.ValueUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Prace s casem
 * Pro cas v GMT se pouzivaji funkce:
 * <ul>
 * <li>DateUtil.gmtCalendar()</li>
 * <li>DateUtil.gmtTime()</li>
 * </ul>
 * Pro uzivatele se pouzivaji funkce
 * <ul>
 * <li>DateUtil.now</li>
 * <li>DateUtil.printServerTime()</li>
 * <li>DateUtil.calendar()</li>
 * </ul>
 * A zde by uz nemelo byt potreba prikladat TZ zone
 *
 */
public final class DateUtil {

	public static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Pinned to GMT so that printGMTDate gives the same day text whatever the server's default
	 * zone is.
	 */
	private static final ThreadLocal<SimpleDateFormat> GMT_SIMPLE_FMT = ThreadLocal.withInitial(() -> {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
		fmt.setTimeZone(TZ_GMT);
		return fmt;
	});

	private static final ThreadLocal<SimpleDateFormat> SIMPLE_FMT = ThreadLocal.withInitial(() ->

		new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH)
	);
	private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATETIME_FMT = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yy HH:mm", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> ISO_DATE_FMT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> ISO_TIME_FMT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> LOG_DATE_FMT = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> SIMPLE_TIME_FMT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm", Locale.ENGLISH));
	
	/**
	 * Throwing here also stops reflection from creating an instance of this class, which only has
	 * static members.
	 */
	private DateUtil() {
		throw new AssertionError();
	}

	/**
	 * Returns the calling thread's own instance, so any change to its zone or leniency stays in
	 * effect for later calls on that thread, and it must not be handed to other threads.
	 */
	public static DateFormat dateFormatter() {
		 return SIMPLE_FMT.get();
	}
	
	public static DateFormat dateTimeFormatter() {
		return SIMPLE_DATETIME_FMT.get();
	}
	
	public static String printDate(Date pDate) {

		if (pDate != null)
			return SIMPLE_FMT.get().format(pDate);
		else
			return null;

	}

	public static String printDateTime(final Date pDate) {

		if (pDate != null)
			return SIMPLE_DATETIME_FMT.get().format(pDate);
		else
			return null;

	}

	/**
	 * Blank input and text that does not match dd/MM/yy HH:mm both give null; for example,
	 * "05/03/24 14:30" parses to 5 March at 14:30 in the default zone.
	 */
	public static Date parseDateTime(final String dateTime) {
		if (ValueUtil.isNotBlank(dateTime)) {
			try {
				return SIMPLE_DATETIME_FMT.get().parse(dateTime);
			}
			catch (final ParseException e) {
				return null;
			}
		}

		return null;
	}
	
	/**
	 * pCal must not be null, because unlike the Date overloads this calls getTime() with no null
	 * check; the same holds for every Calendar overload below.
	 */
	public static String printDate(Calendar pCal) {

		return printDate(pCal.getTime());

	}

	public static DateFormat gmtDateFormatter() {
		 return GMT_SIMPLE_FMT.get();
	}

	public static String printGMTDate(Date pDate) {
		if (pDate != null)
			return GMT_SIMPLE_FMT.get().format(pDate);
		else
			return null;

	}

	public static String printGMTDate(Calendar pCal) {

		return printGMTDate(pCal.getTime());

	}

	public static String printISODate(Date pDate) {
		if (pDate != null)
			return ISO_DATE_FMT.get().format(pDate);
		else
			return null;

	}

	public static String printISODate(Calendar pCal) {

		return printISODate(pCal.getTime());

	}

	public static String printISOTime(Date pDate) {
		if (pDate != null)
			return ISO_TIME_FMT.get().format(pDate);
		else
			return null;

	}

	public static String printISOTime(Calendar pCal) {

		return printISOTime(pCal.getTime());

	}

	public static String printLogDate(Calendar pCal) {

		return printLogDate(pCal.getTime());

	}

	public static String printLogDate(Date pDate) {
		if (pDate != null)
			return LOG_DATE_FMT.get().format(pDate);
		else
			return null;
	}

	public static Date parseLogDate(final String dateTime) {
		if (ValueUtil.isNotBlank(dateTime)) {
			try {
				return LOG_DATE_FMT.get().parse(dateTime);
			}
			catch (final ParseException e) {
				return null;
			}
		}

		return null;
	}

	public static Calendar gmtCalendar() {
		//The method always creates a new instance
		return Calendar.getInstance(TZ_GMT);
	}

	public static Calendar gmtCalendar(Date pDate) {
		Calendar c = gmtCalendar();
		c.setTime(pDate);
		return c;
	}

	/**
	 * Overrides the current time returned by calendar() when set.
	 */
	private static Calendar currentTime;

	/**
	 * Passing null restores the system clock. The object is kept by reference, so later changes to
	 * it move the pinned time.
	 */
	public static void setCurrentTime(Calendar currentTime) {
		DateUtil.currentTime = currentTime;
	}

	/**
	 * Returns a copy of the time set by setCurrentTime(), or the current time otherwise.
	 * 
	 * @see DateUtil#printServerTime()
	 */
	public static Calendar calendar() {
		// Cloning lets callers change the result without shifting the pinned time for every other
		// caller.
		if (DateUtil.currentTime != null)
			return (Calendar) DateUtil.currentTime.clone();

		else
			return Calendar.getInstance();

	}

	/**
	 * Ignores any time set by setCurrentTime().
	 */
	public static Calendar calendar(TimeZone timeZone) {
		return Calendar.getInstance(timeZone);
	}

	/**
	 * The time comes from pDate, but when a clock is pinned, the zone and other settings are
	 * inherited from the pinned calendar through the clone.
	 */
	public static Calendar calendar(Date pDate) {
		Calendar c = calendar();
		c.setTime(pDate);
		return c;
	}

	/**
	 * Zeroes the time of day in place, so 14:35:12.250 becomes 00:00:00.000 on the same date in
	 * cal's zone.
	 */
	public static void clearTimeFields(Calendar cal) {
		cal.clear(Calendar.MILLISECOND);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MINUTE);
		cal.set(Calendar.HOUR_OF_DAY, 0);
	}

	/**
	 * Fields are read in each calendar's own zone, so two calendars for the same instant in
	 * different zones can compare as different days.
	 */
	public static boolean isSameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * A null on either side gives false here and in the three methods below, so isBefore and
	 * isNotBefore are not opposites when an argument is null.
	 */
	public static boolean isBefore(Date d1, Date d2) {
		return d1 != null && d2 != null && d1.getTime() < d2.getTime();
	}

	public static boolean isNotAfter(Date d1, Date d2) {
		return d1 != null && d2 != null && d1.getTime() <= d2.getTime();
	}

	public static boolean isAfter(Date d1, Date d2) {
		return d1 != null && d2 != null && d1.getTime() > d2.getTime();
	}

	public static boolean isNotBefore(Date d1, Date d2) {
		return d1 != null && d2 != null && d1.getTime() >= d2.getTime();
	}

	public static String printServerTime() {
		return SIMPLE_TIME_FMT.get().format(DateUtil.now());
	}

	/**
	 * Follows the pinned clock through now().
	 */
	public static Timestamp timestamp() {
		return new Timestamp(DateUtil.now().getTime());
	}

	public static Date now() {
		return calendar().getTime();
	}

	/**
	 * Reads the real clock even when setCurrentTime() has pinned one. A Date keeps no zone, so the
	 * result is the same instant as an unpinned now().
	 */
	public static Date gmtTime() {
		return gmtCalendar().getTime();
	}

}

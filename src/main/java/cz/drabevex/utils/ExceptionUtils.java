package cz.drabevex.utils;

public final class ExceptionUtils {

	/**
	 * Generates this kind of reference: NPE@AMBr.run:165
	 * 
	 * Abbrevs class names are lowercase chars removed
	 */
	public static String abbrev(Throwable t) {
		// Uses only the top stack frame and requires a non-empty stack trace.
		String className = t.getStackTrace()[0].getClassName();
		int dot = className.lastIndexOf('.');
		if(dot != -1) className = className.substring(dot + 1);

		return abbrev(t.getClass().getSimpleName()) + "@" + abbrev(className) + "." + t.getStackTrace()[0].getMethodName() + ":" + t.getStackTrace()[0].getLineNumber();
	}


	public static String abbrev(String className) {
		// Removes only ASCII a-z, so "NullPointerException" becomes "NPE"; digits and underscores
		// stay.
		return className.replaceAll("[a-z]", "");
	}

	private ExceptionUtils() {}
}

/*
 * Declares a logging sink with a debug-enabled check and debug, info and error messages,
 * optionally carrying throwables.
 */
package cz.drabevex.sso.services;

public interface LoggingContext {
	boolean isDebugEnabled();

	void debug(String string);
	void debug(Exception e);

	void info(String string);

	void error(String msg);
	void error(String msg, Throwable throwable);

	void debug(String msg, Throwable throwable);
}

/*
 * Sets or clears the log4j MDC key app-context; MDC is per thread, so reset on the thread that set
 * it.
 */
package cz.drabevex.sso.server;

import org.apache.log4j.MDC;

/**
 * THREAD LOCAL
 */
public final class Logging {

    public static void setImportantLoggingContext() {
        MDC.put("app-context", "important");
    }

    public static void resetImportantLoggingContext() {
        MDC.remove("app-context");
    }

    private Logging() {

    }
}

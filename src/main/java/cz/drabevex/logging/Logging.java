package cz.drabevex.logging;

import org.slf4j.MDC;

public final class Logging {

  /**
   * Nastavuje v MDC důležitý logovací kontext.
   */
  public static void setImportantLoggingContext()
  {
    // MDC is per thread, so the reset must run on the same thread and use the same key.
    MDC.put("app-context", "important");
  }

  /**
   * Odstraňuje logovací kontext.
   */
  public static void resetImportantLoggingContext()
  {
    MDC.remove("app-context");
  }

  /**
   * Static helpers only; no instances.
   */
  private Logging()
  {
  }
}

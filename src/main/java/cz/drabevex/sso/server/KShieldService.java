/*
 * Manages the lifecycle of one KShieldApplication at a time. start() stops any running instance,
 * creates a fresh one, times its startup with the "startup" metrics timer and, after the first
 * successful start, registers a JVM shutdown hook that calls stop(). Both methods are synchronized
 * on the service, so a start and a stop cannot interleave.
 */
package cz.drabevex.sso.server;

import com.codahale.metrics.Timer;

import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.sso.metrics.Metrics;
import cz.drabevex.sso.server.ver.AppInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KShieldService {

  private static final Logger log = LoggerFactory.getLogger(KShieldService.class);

  private KShieldApplication server = null;
  private Thread shutdownHook;

  public synchronized void start(Exception restartReason) throws Exception {
    Timer.Context startupTimer = null;
    stop();
    server = new KShieldApplication(this);
    server.setRestartReason(restartReason);

    try {
      startupTimer = Metrics.instance().timer("startup").time();
      server.start();
      // The hook is registered once per service and kept across restarts, because stop() always
      // acts on whichever server is current.
      if (shutdownHook == null) {
        KShieldService self = this;
        shutdownHook = new Thread(new Runnable() {
          private boolean stopping = false;

          @Override
          public void run() {
            if (!stopping) {
              stopping = true;
              self.stop();
            }
          }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
      }
    } catch (ConfigInvalidException e) {
      log.error("Failed to start " + AppInfo.getDisplayName() + ": " + e.getLocalizedMessage(), e);
      // A failed start stops the partly started server with the cause and rethrows; server stays
      // assigned, so a later stop() calls stop on it again.
      server.stop(e);
      throw e;

    } catch (Exception e) {
      log.error("Failed to start " + AppInfo.getDisplayName() + ": " + e.getLocalizedMessage(), e);
      server.stop(e);
      throw e;

    } finally {
      if (startupTimer != null) {
        // The timer is stopped on success and on failure, so a failed startup is still recorded.
        startupTimer.stop();
      }
    }
  }

  public synchronized void stop() {
    if (server != null) {
      log.debug("service stop requested");
      server.stop(null);
      server = null;
    }
  }
}

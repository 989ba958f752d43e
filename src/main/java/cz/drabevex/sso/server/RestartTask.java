/*
 * Waits about 200 ms, then stops the application registered in the service locator; an interrupted
 * sleep only ends the wait early.
 */
package cz.drabevex.sso.server;

import cz.drabevex.sso.services.KeyShieldServiceLocator;

public class RestartTask implements Runnable {

  @Override
  public void run() {
    try {
      Thread.sleep(200);
    } catch (InterruptedException e) {
    }
    KeyShieldServiceLocator.getInstance().getApplication().stop(null);
  }

}

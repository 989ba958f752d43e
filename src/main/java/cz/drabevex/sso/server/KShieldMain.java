package cz.drabevex.sso.server;

/**
 * Starts the server, or with "config [address] [port]" the configuration editor. The base
 * directory is the first directory on the classpath.
 */
public class KShieldMain {

  public static void main(String[] args) throws Exception {
    if (args.length > 0 && "config".equals(args[0])) {
      String address = args.length > 1 ? args[1] : "127.0.0.1";
      int port = args.length > 2 ? Integer.parseInt(args[2]) : 8485;
      new KShieldConfigApp(address, port).start();
    } else {
      try {
        new KShieldService().start(null);
      } catch (Exception e) {
        // Already logged by KShieldService. The process is not ended: a failed configuration.new
        // has been rolled back and the last good configuration started in its place.
      }
    }
  }
}

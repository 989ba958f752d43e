package cz.drabevex.sso.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher runs in a child JVM whose first classpath entry, and so base directory, is a fresh
 * temporary directory holding only the shipped page directories.
 */
class KShieldMainTest {

  private static final HttpClient http = HttpClient.newHttpClient();

  @TempDir
  Path base;

  @Test
  void serverStartsRestartsAndStops() throws Exception {
    int port = freePort();
    // keys of the oldest format, which a fresh start upgrades like an empty configuration
    Files.writeString(base.resolve("configuration.properties"), "webAddress=127.0.0.1\nwebPort=" + port
        + "\nserverAddress=127.0.0.1\nserverPort=" + freePort() + "\n");
    Process child = start(KShieldMainTest.class.getName(), String.valueOf(port));
    try {
      assertTrue(child.waitFor(3, TimeUnit.MINUTES), "child did not end");
      assertEquals(0, child.exitValue(), "see the child's output above");
    } finally {
      child.destroyForcibly();
    }
  }

  @Test
  void configEditorAnswersOnItsPortAndImportsCertificates() throws Exception {
    int port = freePort();
    String url = "http://127.0.0.1:" + port + "/private/";
    Process child = start(KShieldMain.class.getName(), "config", "127.0.0.1", String.valueOf(port));
    try {
      assertEquals(200, waitForStatus("http://127.0.0.1:" + port + "/"));
      // the editor's own CA certificate, imported again under another alias
      String pem = send(HttpRequest.newBuilder(URI.create(url + "json/certificates/download/ca/ca-root-cert?format=pem"))).body();
      String form = "--b\r\nContent-Disposition: form-data; name=\"alias\"\r\n\r\ncopy\r\n--b\r\nContent-Disposition: form-data; "
          + "name=\"certificateFile\"; filename=\"ca.pem\"\r\n\r\n" + pem + "\r\n--b--\r\n";
      assertEquals("{\"msg\":[]}", send(HttpRequest.newBuilder(URI.create(url + "json/certificates/importCert/ca"))
          .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(form))).body());
      assertTrue(send(HttpRequest.newBuilder(URI.create(url + "json/certificates/view/ca"))).body().contains("\"alias\":\"copy\""));
      assertEquals("stopped", send(HttpRequest.newBuilder(URI.create(url + "api/stop"))).body());
    } finally {
      child.destroyForcibly().waitFor();
    }
  }

  /**
   * The child of serverStartsRestartsAndStops: starts the server through the launcher, restarts it
   * over HTTP, stops it through KShieldService.stop, and exits 0 when every step did its job.
   */
  public static void main(String[] args) {
    try {
      int port = Integer.parseInt(args[0]);
      String url = "http://127.0.0.1:" + port + "/";
      KShieldMain.main(new String[0]);
      KShieldApplication first = running();
      check(first.state == KShieldApplication.State.RUNNING, "state after start: " + first.state);
      check(waitForStatus(url) == 200, "GET /status");

      // a fresh configuration has no web password, so the admin interface asks for no login
      HttpRequest.Builder restart = HttpRequest.newBuilder(URI.create(url + "private/json/service/restart"))
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString("{}"));
      check(send(restart).statusCode() == 200, "restart refused");
      KShieldApplication second = running();
      for (int i = 0; i < 1200 && (second == first || second.state != KShieldApplication.State.RUNNING); i++) {
        Thread.sleep(100);
        second = running();
      }
      check(second != first && second.state == KShieldApplication.State.RUNNING, "state after restart: " + second.state);
      check(second.restartReason == null, "restart fell back: " + second.restartReason);
      check(waitForStatus(url) == 200, "GET /status after restart");

      second.service.stop();
      new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static KShieldApplication running() {
    return (KShieldApplication) KeyShieldServiceLocator.getInstance().getApplication();
  }

  private static void check(boolean ok, String what) {
    if (!ok) {
      throw new IllegalStateException(what);
    }
  }

  private Process start(String mainClass, String... args) throws Exception {
    Path classes = Paths.get(KShieldMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String dir : new String[] {"static", "dynamic", "editconfig"}) {
      if (Files.isDirectory(classes.resolve(dir))) {
        try (Stream<Path> files = Files.walk(classes.resolve(dir))) {
          for (Path f : (Iterable<Path>) files::iterator) {
            Files.copy(f, base.resolve(classes.relativize(f).toString()));
          }
        }
      }
    }
    StringBuilder cp = new StringBuilder(base + File.pathSeparator + System.getProperty("java.class.path"));
    // the JUnit console launcher loads the test classpath in a class loader of its own
    if (KShieldMainTest.class.getClassLoader() instanceof URLClassLoader) {
      for (URL u : ((URLClassLoader) KShieldMainTest.class.getClassLoader()).getURLs()) {
        cp.append(File.pathSeparator).append(Paths.get(u.toURI()));
      }
    }
    List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", cp.toString(),
        // the test classpath also holds logback-test.xml, which would take precedence
        "-Dlogback.configurationFile=" + KShieldMain.class.getResource("/logback.xml"), mainClass));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).directory(base.toFile()).inheritIO().start();
  }

  private static int waitForStatus(String url) throws Exception {
    for (int i = 0; i < 1200; i++) {
      try {
        int code = send(HttpRequest.newBuilder(URI.create(url + "status"))).statusCode();
        if (code == 200) {
          return code;
        }
      } catch (IOException e) {
        // not listening yet
      }
      Thread.sleep(100);
    }
    return -1;
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return http.send(request.timeout(java.time.Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return s.getLocalPort();
    }
  }
}

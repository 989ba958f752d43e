package cz.drabevex.sso.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.services.ClientInfo;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.UserInfo;

import freemarker.template.AdapterTemplateModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModelIterator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every page of the admin menu and of the three portals, opened over HTTP on a server started by
 * the launcher in a child JVM (its base directory is a temporary directory holding the shipped
 * pages): each must answer 200 with the whole page, which a template error cuts short.
 */
class WebPagesTest {

  private static final String PORTAL_USER = "cn=portal,o=test";

  @TempDir
  Path base;

  @Test
  void menuAndPortalPagesRender() throws Exception {
    int port = freePort();
    FilePathProvider paths = new BasicFilePathProvider(base.toString());
    Properties v1 = new Properties();
    v1.setProperty("webAddress", "127.0.0.1");
    v1.setProperty("webPort", String.valueOf(port));
    v1.setProperty("serverAddress", "127.0.0.1");
    v1.setProperty("serverPort", String.valueOf(freePort()));
    v1.setProperty("broadcastPort", String.valueOf(freePort()));
    AppConfig config = AppConfig.upgradeFromV1(v1, paths);
    config.set("webPassword", "secret");
    config.set("kshieldUsers", "[{\"dn\":\"" + PORTAL_USER
        + "\",\"messagingUser\":true,\"tokenmanEditPerm\":true,\"tokenmanEditTemp\":true,\"dynamicGroupsUser\":true}]");
    // the connector the portal user signs in through; no directory answers on its port
    ConfigSection ldap = config.newSectionFromTemplate("ldap", "t");
    ldap.set("ldapServers", "[{\"host\":\"127.0.0.1\",\"port\":" + freePort() + ",\"ssl\":false}]");
    ldap.set("mgrUser", "cn=mgr,o=test");
    ldap.set("mgrPassword", "secret");
    ldap.set("optionalAPIAttributes", "mail");
    for (ConfigSection i : config.getInstances("if")) {
      i.set("ldap", "t");
    }
    assertTrue(config.save(paths.getPath("configuration.properties")));

    Process child = start(String.valueOf(port));
    assertTrue(child.waitFor(3, TimeUnit.MINUTES) || !child.destroyForcibly().isAlive(), "child did not end");
    assertEquals(0, child.exitValue(), "see the child's output above");
  }

  /**
   * The child: starts the server, signs the portal user in at 127.0.0.1 and opens the pages;
   * exits 0 when all of them rendered.
   */
  public static void main(String[] args) {
    try {
      String url = "http://127.0.0.1:" + args[0] + "/";
      KShieldMain.main(new String[0]);
      KShieldApplication app = (KShieldApplication) KeyShieldServiceLocator.getInstance().getApplication();
      check(app.state == KShieldApplication.State.RUNNING, "state after start: " + app.state);
      HashMap<String, Object> attributes = new HashMap<>();
      attributes.put("x-userid", "portal");
      attributes.put("mail", "portal@example.test");
      ClientInfo station = new ClientInfo();
      station.setClientHostname("station");
      check(KeyShieldServiceLocator.getInstance().getSSOService().auth(UserInfo.getInstance(true, "127.0.0.1", false,
          new ConnectorDn("t", PORTAL_USER, PORTAL_USER), "portal", "E", System.currentTimeMillis(), null, "EDIR",
          attributes, station, "s1")), "portal user not signed in");

      Set<String> pages = new LinkedHashSet<>();
      TemplateModelIterator menu = ((TemplateCollectionModel) app.get("appMenu")).iterator();
      while (menu.hasNext()) {
        pages.add("static/" + ((MenuEntry) ((AdapterTemplateModel) menu.next()).getAdaptedObject(MenuEntry.class)).getPage());
      }
      // the redirect target without connectors and the page of the embedded LDAP (not started here)
      pages.add("static/welcome.page");
      pages.add("static/user-management.page");
      pages.add("user/message.page");
      pages.add("tokenman/tokenmanager.page");
      pages.add("dynamicgroups/dynamicgroups.page");
      List<String> failed = new ArrayList<>();
      for (String page : pages) {
        HttpResponse<String> r = get(url + page);
        if (r.statusCode() != 200 || !r.body().trim().endsWith("</html>")) {
          failed.add(page + " " + r.statusCode() + ": " + r.body());
        }
      }
      HttpResponse<String> messages = get(url + "static/js/messages_x.js");
      if (messages.statusCode() != 200 || !messages.body().trim().endsWith("};")) {
        failed.add("messages script " + messages.statusCode() + ": " + messages.body());
      }
      // the log viewers read their "msg" as a list
      HttpResponse<String> log = get(url + "private/api/logview?size=5");
      if (!log.body().contains("\"msg\":[")) {
        failed.add("log lines " + log.statusCode() + ": " + log.body());
      }
      check(failed.isEmpty(), String.join("\n", failed));
      // curl's Accept */* reaches the html handler, which honours ?type=; only allowed attributes
      String api = url + "api/userByIP/127.0.0.1";
      String json = get(api + "?type=json&attributes=mail,x-userid").body();
      check(json.contains("\"screenName\":\"portal\"") && json.contains("\"attributes\":{\"mail\":\"portal@example.test\"}"), json);
      check(get(api + "?type=xml").body().contains("<string>portal</string>"), "userByIP xml");
      check(get(api).body().contains("<td>" + PORTAL_USER + "</td>"), "userByIP html");
      // no apiCertificate is set, so the certificate handler tells what to configure
      check(get(api + "?type=cer").body().contains("You must provide API keystore"), "userByIP cer");
      app.service.stop();
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static void check(boolean ok, String what) {
    if (!ok) {
      throw new IllegalStateException(what);
    }
  }

  private static HttpResponse<String> get(String url) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("Accept", "*/*")
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes("UTF-8"))).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private Process start(String... args) throws Exception {
    Path classes = Paths.get(KShieldMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String dir : new String[] {"static", "dynamic"}) {
      try (Stream<Path> files = Files.walk(classes.resolve(dir))) {
        for (Path f : (Iterable<Path>) files::iterator) {
          Files.copy(f, base.resolve(classes.relativize(f).toString()));
        }
      }
    }
    List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", base + File.pathSeparator + System.getProperty("java.class.path"),
        "-Dlogback.configurationFile=" + KShieldMain.class.getResource("/logback.xml"), WebPagesTest.class.getName()));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).directory(base.toFile()).inheritIO().start();
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return s.getLocalPort();
    }
  }
}

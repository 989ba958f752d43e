/*
 * Describes one web listener built from a configuration section: address, port, SSL, hostnames,
 * the application path and the set of features served there. The ConfigSection constructor makes
 * appPath start and end with "/" and keeps only features that both the application supports and
 * the section enables, through makeEnabledFeatures. The no-arg constructor leaves the id and name
 * empty and enables only ADMIN. toString appends appPath to the base WebHost string, and
 * updateURIBase publishes that string as a feature's URI base.
 */
package cz.drabevex.sso.server;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.WebHost;

import java.net.URL;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class KShieldWebHost extends WebHost {

  private final EnumSet<KShieldFeature> enabledFeatures;
  private String appPath;
  private final String id;
  private final String name;

  public KShieldWebHost(ConfigSection cs, Set<KShieldFeature> appFeatures) {
    this.id = cs.getInstanceID();
    String displayName = cs.get("displayName");
    // A blank or missing displayName falls back to the section's instance id.
    this.name = StringUtils.isBlank(displayName) ? this.id : displayName;
    setEnabled(cs.getBoolean("enabled"));
    setAddress(cs.get("address"));
    setPort(cs.getInt("port"));
    setSsl(cs.getBoolean("ssl"));
    setHostnames(cs.getValues("hostnames"));

    // Normalization example: "sso" becomes "/sso/", while "/" and "" both end up as "/".
    String path = cs.get("appPath");
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    if (!path.endsWith("/")) {
      path += "/";
    }
    this.appPath = path;

    this.enabledFeatures = makeEnabledFeatures(cs, appFeatures);
  }

  public KShieldWebHost() {
    id = "";
    name = "";
    // EnumSet.of returns a mutable set, so the set...Enabled methods can still change it.
    enabledFeatures = EnumSet.of(KShieldFeature.ADMIN);
  }

  public boolean isEnabled(KShieldFeature feature) {
    return enabledFeatures.contains(feature);
  }

  public boolean isAdminEnabled() {
    return enabledFeatures.contains(KShieldFeature.ADMIN);
  }

  // The setters change the same set that getEnabledFeatures returns, so any caller holding that
  // set sees the change.
  public void setAdminEnabled(boolean enabled) {
    if (enabled) {
      enabledFeatures.add(KShieldFeature.ADMIN);
    } else {
      enabledFeatures.remove(KShieldFeature.ADMIN);
    }
  }

  public boolean isMessagingEnabled() {
    return enabledFeatures.contains(KShieldFeature.MESSAGING);
  }

  public void setMessagingEnabled(boolean enabled) {
    if (enabled) {
      enabledFeatures.add(KShieldFeature.MESSAGING);
    } else {
      enabledFeatures.remove(KShieldFeature.MESSAGING);
    }
  }

  public boolean isTokenmanEnabled() {
    return enabledFeatures.contains(KShieldFeature.TOKENMAN);
  }

  public void setTokenmanEnabled(boolean enabled) {
    if (enabled) {
      enabledFeatures.add(KShieldFeature.TOKENMAN);
    } else {
      enabledFeatures.remove(KShieldFeature.TOKENMAN);
    }
  }

  public boolean isApiEnabled() {
    return enabledFeatures.contains(KShieldFeature.API);
  }

  public void setApiEnabled(boolean enabled) {
    if (enabled) {
      enabledFeatures.add(KShieldFeature.API);
    } else {
      enabledFeatures.remove(KShieldFeature.API);
    }
  }

  public void setSamlEnabled(boolean enabled) {
    if (enabled) {
      enabledFeatures.add(KShieldFeature.SAML);
    } else {
      enabledFeatures.remove(KShieldFeature.SAML);
    }
  }

  public boolean isRedirectEnabled() {
    return enabledFeatures.contains(KShieldFeature.REDIRECT);
  }

  public void setRedirectEnabled(boolean enabled) {
    if (enabled) {
      enabledFeatures.add(KShieldFeature.REDIRECT);
    } else {
      enabledFeatures.remove(KShieldFeature.REDIRECT);
    }
  }

  // Stores the value as given, without the slash normalization that the config constructor
  // applies.
  public void setAppPath(String appPath) {
    this.appPath = appPath;
  }

  // A feature is enabled only when the application supports it and the section's matching flag is
  // true; for example, appFeatures {ADMIN} with both adminEnabled and samlEnabled true yields
  // {ADMIN}.
  public static EnumSet<KShieldFeature> makeEnabledFeatures(ConfigSection cs, Set<KShieldFeature> appFeatures) {
    EnumSet<KShieldFeature> ret = EnumSet.noneOf(KShieldFeature.class);
    if (appFeatures.contains(KShieldFeature.ADMIN) && cs.getBoolean("adminEnabled")) {
      ret.add(KShieldFeature.ADMIN);
    }
    if (appFeatures.contains(KShieldFeature.TOKENMAN) && cs.getBoolean("tokenmanEnabled")) {
      ret.add(KShieldFeature.TOKENMAN);
    }
    if (appFeatures.contains(KShieldFeature.MESSAGING) && cs.getBoolean("messagingEnabled")) {
      ret.add(KShieldFeature.MESSAGING);
    }
    if (appFeatures.contains(KShieldFeature.API) && cs.getBoolean("apiEnabled")) {
      ret.add(KShieldFeature.API);
    }
    if (appFeatures.contains(KShieldFeature.SAML) && cs.getBoolean("samlEnabled")) {
      ret.add(KShieldFeature.SAML);
    }
    if (appFeatures.contains(KShieldFeature.OIDC) && cs.getBoolean("oidcEnabled")) {
      ret.add(KShieldFeature.OIDC);
    }
    if (appFeatures.contains(KShieldFeature.JWT) && cs.getBoolean("jwtEnabled")) {
      ret.add(KShieldFeature.JWT);
    }
    if (appFeatures.contains(KShieldFeature.REDIRECT) && cs.getBoolean("redirectEnabled")) {
      ret.add(KShieldFeature.REDIRECT);
    }
    if (appFeatures.contains(KShieldFeature.DYNAMICGROUPS) && cs.getBoolean("dynamicGroupsEnabled")) {
      ret.add(KShieldFeature.DYNAMICGROUPS);
    }
    return ret;
  }

  public String getAppPath() {
    return appPath;
  }

  public EnumSet<KShieldFeature> getEnabledFeatures() {
    return enabledFeatures;
  }

  // Gives each enabled feature this host's URL when no base is recorded yet, or when this host
  // uses SSL and the recorded base is plain http. An HTTPS host therefore replaces an HTTP one,
  // but never the reverse.
  public void updateURIBase(EnumMap<KShieldFeature, String> uriBases) {
    for (KShieldFeature feature : KShieldFeature.values()) {
      String base = uriBases.get(feature);
      if (enabledFeatures.contains(feature) && (base == null || (ssl && base.startsWith("http://")))) {
        uriBases.put(feature, this.toString());
      }
    }
  }

  @Override
  public String toString() {
    return super.toString() + appPath;
  }

  public boolean matches(URL url) {
    // All three checks must hold: the address (or any address when listening on all of them), the
    // port as resolved by getURLPort, and an exact path match, so "/sso" does not match an appPath
    // of "/sso/".
    boolean ret = isAllAddresses() || address.equals(url.getHost());
    ret &= port == getURLPort(url);
    ret &= appPath.equals(url.getPath());
    return ret;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}

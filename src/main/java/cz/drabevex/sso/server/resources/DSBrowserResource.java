/*
 * Lists the users stored under "ou=users" in the embedded directory service, as JSON for a
 * directory browser. Each user becomes an entry with its DN, name and type "person", and the
 * entries go under "content" next to a "msg" list. If reading the directory fails, the error is
 * logged and the entries gathered before the failure are still returned. A fixed ranking of the
 * entry types is also provided through typeIndex.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.apacheds.ApacheDSUtils;
import cz.drabevex.apacheds.User;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.services.ApacheDSService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DSBrowserResource extends ServerResource
{
  private static final String PERSON = "person";
  private static final String ORGANIZATIONAL_UNIT = "organizationalUnit";
  private static final String ORGANIZATION = "Organization";
  /**
   * Rank order used by typeIndex: index 0 is the highest rank.
   */
  private static final String TYPE_ORDER[] = { ORGANIZATION, ORGANIZATIONAL_UNIT, PERSON };
  /**
   * Returns the type's position in TYPE_ORDER, or -1 for unknown types. Matching is exact and
   * case-sensitive, e.g. "Organization" gives 0, "person" gives 2, and "organization" gives -1.
   */
  static Integer typeIndex(String type)
  {
    for (int i = 0; i < TYPE_ORDER.length; i++)
    {
      if (TYPE_ORDER[i].equals(type))
        return i;
    }
    return -1;
  }
  private static Logger log = LoggerFactory.getLogger(DSBrowserResource.class);

  /**
   * Both are looked up from the service locator when each resource instance is created, not once
   * per class.
   */
  ApacheDSService ds = KeyShieldServiceLocator.getInstance().getApacheDS();
  Config cfg = KeyShieldServiceLocator.getInstance().getConfig();

  @Options
  @Get
  public Representation readPath()
  {
    Messages msg = new Messages();
    Map<String, Object> res = new TreeMap<>();
    List<LDAPResult> data = new ArrayList<>(10);

    try
    {
      // Queries under "ou=users" through the administrative session.
      List<User> users = ApacheDSUtils.getUsers(ds.getAdminSession(), "ou=users", "");
      for (User user : users)
      {
        data.add(new LDAPResult(user.getDn(), user.getName(), PERSON));
      }
    }
    catch (Exception ex)
    {
      log.error("Error reading Apache DS user list from 'ou=users'!", ex);
    }
    res.put("content", data);

    res.put("msg", msg.getMessages());
    return new JacksonRepresentation<>(res);
  }

  /**
   * Jackson serializes each entry through its getters, producing objects with "dn", "text" and
   * "type" keys.
   */
  private static class LDAPResult
  {
    private final String dn;
    private final String text;
    private final String type;

    public LDAPResult(String dn, String text, String type)
    {
      this.dn = dn;
      this.text = text;
      this.type = type;
    }

    public String getDn()
    {
      return dn;
    }

    public String getText()
    {
      return text;
    }

    public String getType()
    {
      return type;
    }
  }
}

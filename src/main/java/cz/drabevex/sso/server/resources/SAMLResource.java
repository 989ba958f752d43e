/*
 * Static helpers for SAML handling: XML timestamps, service provider lookup, random response ids
 * and FreeMarker page templates. The profile-aware getSAMLTemplate tries an SP-specific path when
 * the profile enables custom templates and falls back to the default saml/ path. Both paths pass
 * through one loader that logs by failure type and rethrows.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.saml.SAMLServiceProviderProfile;

import freemarker.core.ParseException;
import freemarker.template.Template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLResource extends APIResource {

  private static final Logger log = LoggerFactory.getLogger(SAMLResource.class);
  /**
   * DatatypeFactory is not guaranteed to be thread-safe, so each thread gets its own. A creation
   * failure surfaces as IllegalStateException on first use in that thread.
   */
  private static final ThreadLocal<DatatypeFactory> dataTypeFactory = new ThreadLocal<DatatypeFactory>() {

    @Override
    protected DatatypeFactory initialValue() {
      try {
        DatatypeFactory dtf = DatatypeFactory.newInstance();
        return dtf;
      } catch (DatatypeConfigurationException e) {
        throw new IllegalStateException(e);
      }
    }
  };

  /**
   * Takes the current time with milliseconds zeroed and shifts it by addSeconds, which may be
   * negative. The result is normalized to UTC and rendered as an xsd dateTime, so 300 gives a
   * timestamp five minutes ahead.
   */
  public static String getXMLTimestamp(int addSeconds) {
    GregorianCalendar cal = new GregorianCalendar();
    cal.set(GregorianCalendar.MILLISECOND, 0);
    cal.add(GregorianCalendar.SECOND, addSeconds);
    XMLGregorianCalendar gcal = dataTypeFactory.get().newXMLGregorianCalendar(cal).normalize();
    return gcal.toXMLFormat();
  }

  /**
   * Delegates straight to the service's entity id lookup and returns whatever it yields for an
   * unknown id.
   */
  public static SAMLServiceProviderProfile resolveServiceProvider(SAMLService samlService, String spEntityId) {
    SAMLServiceProviderProfile serviceProvider = null;
    serviceProvider = samlService.getServiceProviderProfileByEntityId(spEntityId);

    return serviceProvider;
  }

  public static String makeUniqueId() {
    return "R_" + PasswordGenerator.getRandomPassword("dddddddddddddddddddddddd");
  }

  /**
   * Custom templates are looked up under saml/<spId>/<templateName>. Any IOException there,
   * whether not found or a parse error, falls back to saml/<templateName>, whose own failures
   * reach the caller. A null profile goes straight to the default.
   */
  protected static Template getSAMLTemplate(SAMLServiceProviderProfile spp, String templateName) throws IOException {
    Template pageTemplate = null;
    if (spp != null && spp.customTemplatesEnabled()) {
      String templatePath = "saml/" + spp.getId() + "/" + templateName;
      try {
        pageTemplate = getSAMLTemplate(templatePath);
      } catch (IOException e) {
        // fall back to the default template when the SP specific one can't be loaded
        pageTemplate = getDefaultSAMLTemplate(templateName);
      }
    } else {
      pageTemplate = getDefaultSAMLTemplate(templateName);
    }
    return pageTemplate;
  }

  private static Template getDefaultSAMLTemplate(String templateName) throws IOException {
    String path = "saml/" + templateName;
    if (log.isDebugEnabled()) {
      log.debug("loading default SAML template '" + path + "'");
    }
    return getSAMLTemplate(path);
  }

  /**
   * FileNotFoundException is logged only at debug level because the SP-specific lookup recovers
   * from it through the fallback. Parse and other I/O errors are logged as errors. All three are
   * rethrown unchanged, and both subclasses must be caught before the general IOException clause.
   */
  private static Template getSAMLTemplate(String templatePath) throws IOException {
    Template pageTemplate = null;
    try {
      pageTemplate = getPageTemplate(templatePath);
    } catch (FileNotFoundException e) {
      if (log.isDebugEnabled()) {
        log.debug("SAML template '" + templatePath + "' not found");
      }
      throw e;
    } catch (ParseException e) {
      log.error("failed to parse SAML template '" + templatePath + "'!", e);
      throw e;
    } catch (IOException e) {
      log.error("failed to load SAML template '" + templatePath + "'!", e);
      throw e;
    }
    return pageTemplate;
  }
}

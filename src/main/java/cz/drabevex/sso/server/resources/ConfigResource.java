/*
 * Serves one configuration section over REST. GET writes its values as JSON, and POST validates
 * new values and stores them unless the "test" query parameter is present. DELETE removes the
 * section. POST and DELETE reply with a JSON object whose "msg" entry lists the messages collected
 * in a Messages instance, and they signal failures with status 500. All three read the section id
 * from the "section" request attribute and use the Config from KeyShieldServiceLocator.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.StringTransformer;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigResource extends ServerResource
{
  private static final Logger log = LoggerFactory.getLogger(ConfigResource.class);

  private static final JsonFactory jsonFactory = new JsonFactory();
  private static final int INITIAL_BUFFER_SIZE = 16 * 1000;

  /**
   * Writes all values of the section into one JSON object; hidden options are included only when
   * showHiddenOptions is true.
   */
  @Get
  public ByteArrayRepresentation getConfigForm()
  {
    final Request request = getRequest();
    final String sectionId = (String) request.getAttributes().get("section");

    final Config config = KeyShieldServiceLocator.getInstance().getConfig();

    final ByteArrayOutputStream bos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
    try (Writer w = new OutputStreamWriter(bos, Charset.forName("utf-8")); JsonGenerator gen = jsonFactory.createGenerator(w))
    {
      boolean showHidden = config.getBoolean("showHiddenOptions");

      // An unknown section id, or any failure while writing, is logged below, and the
      // response carries status 500.
      ConfigSection section = config.getSection(sectionId);
      List<ConfigValue> values = section.getValues();

      gen.writeStartObject();
      JsonUtils.writeValues(gen, values, StringTransformer.IDENTITY, showHidden);
      gen.writeEndObject();
      gen.flush();
    }
    catch (Exception ex)
    {
      log.error("Error writing form values for section " + sectionId, ex);
      // The body is still returned and holds whatever reached the buffer before the error,
      // possibly nothing.
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }
    finally
    {
      tryClose(bos);
    }

    return new ByteArrayRepresentation(bos.toByteArray(), MediaType.APPLICATION_JSON);
  }

  @Post
  public JacksonRepresentation<Map<String, Object>> saveConfig(TreeMap<String, Object> values)
  {
    Request request = getRequest();
    String sectionId = (String) request.getAttributes().get("section");

    Map<String, Object> resp = new TreeMap<>();
    Messages msg = new Messages();

    Form queryParams = getReference().getQueryAsForm();
    // When "test" is present, only validation runs: on success nothing is stored and the reply
    // holds just the validation messages with the default status.
    boolean test = queryParams.getFirst("test") != null;

    try
    {
      Config config = KeyShieldServiceLocator.getInstance().getConfig();

      if (log.isDebugEnabled())
      {
        // The guard skips building the user info and the ConfigValues string when debug logging is
        // off.
        log.debug(RequestUtils.getUserInfo(request) + ": will update '" + sectionId + "' configuration: '" + new ConfigValues(config, values) + "'");
      }

      // validate adds its findings to msg. A false result answers 500 with those findings and
      // stores nothing.
      boolean valid = config.validate(sectionId, new ConfigValues(config, values), msg);
      if (valid)
      {
        if (!test)
        {
          try
          {
            KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();
            //always reset the restart reason before updating the configuration
            if (server != null)
            {
              // The null check lets saving go ahead when the locator returns no application.
              server.setRestartReason(null);
            }
            // One ConfigValues is passed to set and reused in the info log, so the log shows
            // exactly what was passed.
            ConfigValues newConfigValues = new ConfigValues(config, values);
            config.set(sectionId, newConfigValues, msg);
            log.info(RequestUtils.getUserInfo(request) + ": updated '" + sectionId + "' configuration: '" + newConfigValues + "'");
          }
          catch (ConfigValueFormatException ex)
          {
            // Format and missing-value errors from set are logged, answered with 500 and added
            // to msg.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "validation error");
            msg.addError(ex.getMessage());
            log.error("Invalid value format for " + ex.getKey(), ex);
          }
          catch (ConfigValueMissingException ex)
          {
            // A missing value is handled like a format error: status 500, the exception message in
            // msg, and an error log naming the key.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "validation error");
            msg.addError(ex.getMessage());
            log.error("Missing value for " + ex.getKey(), ex);
          }
        }
      }
      else
      {
        getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "validation error");
      }
    }
    catch (Exception ex)
    {
      // Any other exception, from lookup, validation or set, answers 500 with the exception
      // message added to msg.
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "validation error");
      msg.addError(ex.getMessage());
      log.error("error validating config section " + sectionId, ex);
    }

    resp.put("msg", msg.getMessages());
    return new JacksonRepresentation<>(resp);
  }

  /**
   * On success msg holds the key "m:config.section.removed". A ConfigInvalidException answers 500
   * with its message; other exceptions are not caught here.
   */
  @Delete
  public JacksonRepresentation<Map<String, Object>> deleteSectionInstance()
  {
    Messages msg = new Messages();

    String sectionId = (String) getRequest().getAttributes().get("section");
    Config config = KeyShieldServiceLocator.getInstance().getConfig();
    try
    {
      config.removeSection(sectionId);
      msg.addSuccess("m:config.section.removed");
    }
    catch (ConfigInvalidException ex)
    {
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "invalid section id");
      msg.addError(ex.getMessage());
    }

    Map<String, Object> resp = new TreeMap<>();
    resp.put("msg", msg.getMessages());

    return new JacksonRepresentation<Map<String, Object>>(resp);
  }

  /**
   * Closes the buffer and ignores any IOException, so the GET handler can still read bos and
   * return its reply.
   */
  private void tryClose(ByteArrayOutputStream bos)
  {
    try
    {
      bos.close();
    }
    catch (IOException ex)
    {
      // ignore
    }
  }
}

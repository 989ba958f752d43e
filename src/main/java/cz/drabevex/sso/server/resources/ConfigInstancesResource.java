/*
 * Answers GET and OPTIONS with a JSON object whose "instances" array lists the instances of the
 * configuration section named by the "section" attribute. Query parameters choose group instances
 * ("group") or plain ones. The "summary" parameter gives a short object per instance, built from a
 * message key ("msg") and chosen value keys ("vals"). Without "summary", every value of each
 * instance is written. Output is streamed by a Jackson generator into a UTF-8 buffer that becomes
 * the application/json reply. Any failure is logged and rethrown as a ResourceException with
 * status 500.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.StringTransformer;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigInstancesResource extends ServerResource
{
  private static final Logger log = LoggerFactory.getLogger(ConfigInstancesResource.class);

  private static final JsonFactory jsonFactory = new JsonFactory();
  private static final int INITIAL_BUFFER_SIZE = 16 * 1000;

  @Get
  @Options
  public ByteArrayRepresentation getConfigInstances()
  {
    final Request request = getRequest();
    final String sectionId = (String) request.getAttributes().get("section");

    final Form form = getReference().getQueryAsForm();
    // These two are flags: the parameter only has to be present, so "?summary" with no value
    // counts as true.
    final boolean summary = form.getFirst("summary") != null;
    final boolean group = form.getFirst("group") != null;
    String msg = form.getFirstValue("msg");
    String valsStr = form.getFirstValue("vals");
    // "vals" is parsed with ',' as separator. Without it, vals stays null and each summary object
    // holds only the template and instance id.
    List<String> vals = valsStr == null ? null : Multivalue.parse(valsStr, ',');

    final Config config = KeyShieldServiceLocator.getInstance().getConfig();

    final ByteArrayOutputStream bos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
    try (Writer w = new OutputStreamWriter(bos, Charset.forName("utf-8")); JsonGenerator gen = jsonFactory.createGenerator(w))
    {
      // showHidden only affects the full listing; summary mode writes just the requested keys.
      boolean showHidden = config.getBoolean("showHiddenOptions");

      List<ConfigSection> instances;
      if (group)
      {
        instances = config.getGroupInstances(sectionId);
      }
      else
      {
        instances = config.getInstances(sectionId);
      }

      if (msg == null)
      {
        // Default message key built from the section id, e.g. section "ldap" gives
        // "m:cfg.ldap.summary". It is used only in summary mode when vals is given.
        msg = "m:cfg." + sectionId + ".summary";
      }

      gen.writeStartObject();
      gen.writeArrayFieldStart("instances");

      if (summary)
      {
        for (ConfigSection section : instances)
        {
          gen.writeStartObject();
          // Each summary object carries the template key and the instance id. When vals is given,
          // it also gets the formatted "summary" text, followed by each requested value written
          // into the same object.
          gen.writeStringField("template", section.getSrcTemplate().getKey());
          gen.writeStringField("instanceId", section.getInstanceID());
          if (vals != null)
          {
            gen.writeStringField("summary", section.format(msg, vals));

            for (String key : vals)
            {
              ConfigValue cv = section.getValue(key);
              JsonUtils.writeValue(gen, cv, null, StringTransformer.IDENTITY);
            }
          }

          gen.writeEndObject();
        }
      }
      else
      {
        // Full mode writes one object per instance containing all its values.
        for (ConfigSection section : instances)
        {
          List<ConfigValue> values = section.getValues();

          gen.writeStartObject();
          JsonUtils.writeValues(gen, values, StringTransformer.IDENTITY, showHidden);
          gen.writeEndObject();
        }
      }

      // If anything above throws, these closing calls are skipped and the request fails with
      // status 500.
      gen.writeEndArray();
      gen.writeEndObject();
      gen.flush();
    }
    catch (Exception ex)
    {
      log.error("Error writing form values for section " + sectionId, ex);
      // Throwing discards the partly filled buffer; the finally block still closes it, and the
      // caller receives status 500.
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, ex);
    }
    finally
    {
      tryClose(bos);
    }

    // Reached only when writing succeeded, so the bytes form a complete JSON object.
    return new ByteArrayRepresentation(bos.toByteArray(), MediaType.APPLICATION_JSON);
  }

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

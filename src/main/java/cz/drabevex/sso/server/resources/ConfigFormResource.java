/*
 * Answers a GET with the JSON form definition of the configuration section named by the "section"
 * request attribute. JsonUtils writes it through a Jackson generator into an in-memory UTF-8
 * buffer, and the buffer is returned as application/json.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.StringTransformer;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigFormResource extends ServerResource
{
  private static final Logger log = LoggerFactory.getLogger(ConfigFormResource.class);

  private static final JsonFactory jsonFactory = new MappingJsonFactory();
  /**
   * Starting capacity of the output buffer in bytes; the buffer grows when the definition is
   * larger.
   */
  private static final int INITIAL_BUFFER_SIZE = 16 * 1000;

  @Get
  public ByteArrayRepresentation getConfigForm()
  {
    final Request request = getRequest();
    final String sectionId = (String) request.getAttributes().get("section");

    final Config config = KeyShieldServiceLocator.getInstance().getConfig();

    final ByteArrayOutputStream bos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
    // Try-with-resources closes the generator and the writer before bos is read. The flush inside
    // the block pushes generator output through to the buffer.
    try (Writer w = new OutputStreamWriter(bos, Charset.forName("utf-8")); JsonGenerator gen = jsonFactory.createGenerator(w))
    {
      JsonUtils.writeFormDefinition(gen, config, StringTransformer.IDENTITY, sectionId);
      gen.flush();
    }
    catch (Exception ex)
    {
      // A failure is only logged, so the reply keeps its default status and carries whatever bytes
      // reached the buffer, which may be partial or empty JSON.
      log.error("Error writing form definition for section " + sectionId, ex);
    }
    finally
    {
      tryClose(bos);
    }

    // Reading bos after tryClose still works, because closing a ByteArrayOutputStream has no
    // effect.
    return new ByteArrayRepresentation(bos.toByteArray(), MediaType.APPLICATION_JSON);
  }

  /**
   * Closes the buffer and ignores any IOException, so cleanup never replaces the normal return.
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

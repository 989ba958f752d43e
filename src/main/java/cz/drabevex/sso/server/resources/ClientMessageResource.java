/*
 * Handles a POST of a ClientMessage and passes it to the yellow message service. It answers with a
 * JSON object whose "msg" entry holds the messages collected along the way. First it checks the
 * API authorization attached to the request and refuses while the application is stopping. Then it
 * validates the message and sends it. Problems become response statuses and entries in the message
 * list, except failed authorization checks, which throw IllegalArgumentException. The logging
 * context is set first and reset in the finally block on every path, including thrown ones.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.sso.server.restlet.APIAuthorization;
import cz.drabevex.sso.services.ClientMessage;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.ServiceException;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMessageResource extends APIResource
{
  private static final Logger log = LoggerFactory.getLogger(ClientMessageResource.class);

  @Post
  public Representation sendMessage(ClientMessage msg)
  {
    try
    {
      setLoggingContext();

      Map<String, Object> resp = new TreeMap<>();
      Messages msg2 = new Messages();

      // check authorization - this could fail
      // we do not expect null but better safe than sorry
      APIAuthorization auth = (APIAuthorization) getRequest().getAttributes().get("apiAuthorization");
      if (auth == null)
        throw new IllegalArgumentException("No API key present in API request!");

      if (!auth.isSendMessageAllowed())
        throw new IllegalArgumentException("Sending messages is not allowed for API key '" + auth.getKey() + "'!");

      // send message
      KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();
      // While the application is stopping the reply is 503 with an empty message list; the message
      // is neither validated nor sent.
      if (server.isStopping())
      {
        getResponse().setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, "restart in progress");
      }
      else
      {
        if (msg == null || !msg.isValid())
        {
          msg2.addError("Invalid message!");
          getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "invalid message");
        }
        else
        {
          try
          {
            // msg2 is handed to the service, and whatever entries it ends up with are returned
            // under "msg", on success as well.
            KeyShieldServiceLocator.getInstance().getSSOServiceProvider().getYellowMessageService().sendClientMessage(msg, msg2);
          }
          catch (ServiceException ex)
          {
            log.error("error processing message: " + JsonUtils.toString(msg), ex);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "service error");

            // 4: subjects not found, 5: no directory service connector enabled
            if (ex.getErrorCode() == ServiceException.LDAP_NO_SUCH_OBJECT && ex.getSubjects() != null)
            {
              Set<String> subjects = ex.getSubjects();
              for (String subj : subjects)
              {
                msg2.addError(subj + " not found!");
              }
            }
            else if (ex.getErrorCode() == ServiceException.LDAP_NOT_CONFIGURED)
            {
              msg2.addError("No directory service connector enabled!");
            }
          }
        }
      }

      // resp holds the single key "msg" and is serialized by Jackson.
      resp.put("msg", msg2.getMessages());
      return new JacksonRepresentation<>(resp);
    }
    finally
    {
      resetLoggingContext();
    }
  }
}

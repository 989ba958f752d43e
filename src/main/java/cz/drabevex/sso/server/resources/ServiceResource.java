/*
 * Handles administrative commands over REST: the POST handler picks an action from the "cmd" path
 * attribute (apply, revert or restart configuration, set up an eDirectory, send a message) and the
 * GET handler serves status and diagnostics. Both answer with a TreeMap whose "msg" entry carries
 * the Messages collected for the request. In the configuration editor application only applyConfig
 * and revertConfig are acted on, while in the server a stopping application refuses every command
 * with status 500. A restart is attached to the response representation, so it runs only once that
 * representation is released.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.sso.server.KShieldConfigApp;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.WebInterfaceUtils;
import cz.drabevex.sso.services.auth.impl.EDIRUtils;

import java.util.Map;
import java.util.TreeMap;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceResource extends ServerResource {

	private static final Logger log = LoggerFactory.getLogger(ServiceResource.class);
	
	/**
	 * One mapper is shared by all requests; it is only used to read values, which Jackson allows
	 * from several threads at once.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	@Post
	public Representation cmd(final JacksonRepresentation<TreeMap<String,Object>> entity) {
		Request request = getRequest();
		// A null or unrecognised command does nothing in the configuration editor branch but gets
		// status 500 "invalid command" in the server branch.
		String cmd = (String) request.getAttributes().get("cmd");
		
		Map<String, Object> resp = new TreeMap<String, Object>();
		Messages msg = new Messages();
		
		resp.put("msg", msg.getMessages());
		
		try{
			KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();
			if(server instanceof KShieldConfigApp){
				if("applyConfig".equals(cmd))
					applyConfigApp(request, server, msg);
				else if("revertConfig".equals(cmd))
					revert(request, server);
			}else{
				
				// While a restart is under way no command runs, so nothing acts on an application
				// that is shutting down.
				if(server.isStopping()){
					getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "restart in progress");
				}else{
					TypeReference<TreeMap<String,Object>> typeRef 
				    = new TypeReference<TreeMap<String,Object>>() {};
	
					// Stays null when the request has no body, and the eDirectory and message
					// commands then receive null.
					Map<String, Object> values = null;
					if(entity!=null)
						values = objectMapper.readValue(entity.getStream(), typeRef);
					
					if("applyConfig".equals(cmd)){
						Config config = KeyShieldServiceLocator.getInstance().getConfig();
						// With no unsaved changes applyConfig does nothing and ends with the plain
						// response and no restart.
						if(config.isModified()){
	
							log.info(RequestUtils.getUserInfo(request)+": applying modified configuration");
	
							server.saveNewConfig();
	
							// When the admin interface will not be reachable at the current root
							// URL, the client gets the admin URL built from the enabled features,
							// the config and its upstream address as a "redirectTo" warning;
							// otherwise it gets a "restarting" warning.
							if (!WebInterfaceUtils.isAdminEnabled(server.getEnabledFeatures(), config, getRequest().getRootRef().toUrl())) {
								String adminURL = WebInterfaceUtils.getAdminURL(server.getEnabledFeatures(), config, request.getClientInfo().getUpstreamAddress());
	
								msg.addWarning("redirectTo", adminURL);
	
							} else {
								msg.addWarning("restarting", "Restarting...");
							}
	
							log.info("apply: restarting "+AppInfo.getDisplayName()+" to load new configuration....");
							
							// Returning here swaps the plain response for the representation that
							// triggers the restart.
							return restart(server, resp);
						}
					}else if("restart".equals(cmd)){
						Config config = KeyShieldServiceLocator.getInstance().getConfig();
						log.info("restart: restarting "+AppInfo.getDisplayName()+"....");
						
						// A restart is refused while changes are unapplied: the client gets 412
						// and configModified=true instead.
						if (config.isModified()) {
							resp.put("configModified", Boolean.TRUE);
							getResponse().setStatus(Status.CLIENT_ERROR_PRECONDITION_FAILED, "failed");
							return new JacksonRepresentation(resp);
						} 
						
						return restart(server, resp);
						
					}else if("revertConfig".equals(cmd)){
						revert(request, server);
						
					}else if("configureEDir".equals(cmd)){
						
						// A null result marks failure and gives status 500; otherwise the map is
						// returned under "result".
						Map<String, Object> result = EDIRUtils.configureEDirectory(values, msg);
						
						if(result==null)
							getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "failed");
						else
							resp.put("result", result);
						
					}else if("extendEDirSchema".equals(cmd)){
	
						if(!EDIRUtils.extendEDirSchema(values, msg))
							getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "failed");
						
					}else if("grantEDirAccessRights".equals(cmd)){
						
						if(!EDIRUtils.grantEDirAccessRights(values, msg))
							getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "failed");
	
					}else if("status".equals(cmd)){
	
					}else if("sendMessage".equals(cmd)){
						
						// The cast gives null when the "x-kshield-user" attribute is absent.
						UserInfo userInfo = (UserInfo)request.getAttributes().get("x-kshield-user");
	
						if(!KeyShieldServiceLocator.getInstance().getYellowMessageService().sendMessage(userInfo, values, msg))
							getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "failed");
							
					}else{
						getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "invalid command");
					}
				}
			}
			
		}catch(Exception e){
			// Any exception, including a body that is not a JSON object, becomes 500 "service
			// error" with the exception message added as an error.
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "service error");
			
			msg.addError(e.getMessage());
			
			log.error("error processing command "+cmd, e);
		}
		
		return new JacksonRepresentation(resp);
	}
	
	private Representation restart(final KShieldApplicationInterface server, Map<String, Object> resp) {
		// Restlet releases a representation after the response has been written, so the client
		// receives the reply before server.restart() runs.
		return new JacksonRepresentation<Map<String, Object>>(resp){
			@Override
			public void release() {
				server.restart();
			}
		};
	}
	
	/**
	 * In the configuration editor, saving ends the apply: there is no restart, and the modified
	 * flag is cleared so a repeated apply does nothing.
	 */
	private void applyConfigApp(Request request, KShieldApplicationInterface server, Messages msg) {
		Config config = KeyShieldServiceLocator.getInstance().getConfig();
		if(config.isModified()){

			log.info(RequestUtils.getUserInfo(request)+": applying modified configuration");

			server.saveNewConfig();
			msg.addSuccess("New configuration was saved. You can now exit Configuration Editor and start KeyShield SSO server to load it.");
			config.setModified(false);
		}
	}
	
	/**
	 * The request is always logged, but the configuration is reloaded only when it has unsaved
	 * changes; ConfigValueException reaches the caller's catch block.
	 */
	private void revert(Request request, KShieldApplicationInterface server) throws ConfigValueException {
		Config config = KeyShieldServiceLocator.getInstance().getConfig();
		log.info(RequestUtils.getUserInfo(request)+": reverting configuration");
		
		if(config.isModified()){
			log.info("revert: reloading original configuration....");
			server.revertConfig();
		}
	}
	
	@Get
	public Representation get(JacksonRepresentation<TreeMap<String,Object>> entity) {
		
		Request request = getRequest();
		
		String cmd = (String) request.getAttributes().get("cmd");
		
		Map<String, Object> resp = new TreeMap<String, Object>();
		Messages msg = new Messages();
		
		KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();
		
		if(server.isStopping()){
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "restart in progress");
		}else{
		
			if("status".equals(cmd)){
	
			}else if("diagnose".equals(cmd)){
				
				// target is null when the query string has no "target" parameter, and it is passed
				// on unchanged.
				Form form = request.getResourceRef().getQueryAsForm();
				
				String target = form.getFirstValue("target");
				
				server.diagnose(target, msg);
				
				
			}else{
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "invalid command");
			}
		}
		
		// Added after the command has run, so the messages from diagnose are included.
		resp.put("msg", msg.getMessages());
		
		return new JacksonRepresentation(resp);
		
	}
}

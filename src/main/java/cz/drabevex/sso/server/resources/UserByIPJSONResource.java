/*
 * Returns JSON information about the user resolved from the request, filtered to the requested API
 * level. When API auditing is enabled it also writes an audit record holding that user's IP
 * address and FDN.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.APIAuditRecord;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.services.UserInfo;

import org.restlet.Request;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Get;

public class UserByIPJSONResource extends APIResource {

	private final AuditConfiguration auditConfig = locator.getAuditConfiguration();
	
	@Get
	public JacksonRepresentation<UserInfo> getUserByIP(){
		
		try{
			
			setLoggingContext();
			
			
			Request request = getRequest();
			UserInfo user = getRequestedUserInfo(request, null);
		
			APILevel level = getRequestedLevel(request);
			
			if(auditConfig.isAuditApiEnabled())
				AuditLog.log(new APIAuditRecord(user.getIpAddress(), user.getFDN()));
			
			JacksonRepresentation<UserInfo> representation = new JacksonRepresentation<UserInfo>(user);
			
			return UserInfoFilter.apply(representation, user, level);
			
		}finally{
			resetLoggingContext();
		}
		
	}

}

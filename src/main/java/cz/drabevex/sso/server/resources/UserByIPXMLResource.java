package cz.drabevex.sso.server.resources;

import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.APIAuditRecord;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.services.UserInfo;

import org.restlet.Request;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

/**
 * REST resource for retrieving user information.
 *
 */
public class UserByIPXMLResource extends APIResource {
    
    private final AuditConfiguration auditConfig;
    
    public UserByIPXMLResource() {
        this.auditConfig = locator.getAuditConfiguration();
    }
    
    /**
     * With no variant, this always answers with XMLEncoder XML, whatever media type was requested.
     * The audit record is written before the body.
     */
    @Get
    public Representation getUserByIP() {
        try {
            // set log context
            setLoggingContext();
            
            Request request = getRequest();
            
            UserInfo result = getRequestedUserInfo(request, null);
            
            // log the API download
            if (auditConfig.isAuditApiEnabled()) {
                AuditLog.log(new APIAuditRecord(result.getIpAddress(), result.getFDN()));
            }
    
            return getXMLRepresentation(result);
            
        } finally {
            // reset log context
            resetLoggingContext();
        }
    }

   /**
    * Get XML representation of the bean serialized by XMLEncoder.
    * 
    * @param bean for export
    * @return representation
    */
   private Representation getXMLRepresentation(Object bean) {
       // The encoding happens only when Restlet writes the response, after this method and the
       // audit have completed.
       return new XMLEncoderRepresentation(bean);
   }    
   
}

/*
 * Answers SAML logout GET requests with a 303 See Other redirect, wrapped in the "saml" logging
 * context like the login resource. Any failure while setting the redirect is logged and raised as
 * a 500.
 */
package cz.drabevex.sso.server.resources;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLLogoutResource extends APIResource  {
    
    private static final Logger log = LoggerFactory.getLogger(SAMLLogoutResource.class);
    
    @Get
    public Representation logout()
    {
        try
        {
            setLoggingContext("saml");

            try
            {
                getResponse().redirectSeeOther("");
            }
            catch(Exception e)
            {
                String errorMsg = "Error processing SAML logout request: " + e.getMessage();
                log.error(errorMsg, e);
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL, errorMsg);
            }            
        }
        finally
        {
            resetLoggingContext();
        }
        
        // The redirect status and location are set on the response, so no body is returned.
        return null;
    }
}

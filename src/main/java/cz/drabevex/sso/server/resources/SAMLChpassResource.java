/*
 * Answers GET requests for SAML password change inside the "saml" logging context. It sends a 303
 * redirect to an empty reference with no body. A failure while setting the redirect is logged and
 * reported as 500.
 */
package cz.drabevex.sso.server.resources;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles SAML change password requests.
 *
 */
public class SAMLChpassResource extends APIResource {

	private static final Logger log = LoggerFactory.getLogger( SAMLChpassResource.class );

	@Get
	public Representation logout() {
		try {
			setLoggingContext( "saml" );
			try {
				getResponse().redirectSeeOther( "" );
			} catch ( Exception e ) {
				String errorMsg = "Error processing SAML chpass request: " + e.getMessage();
				log.error( errorMsg, e );
				throw new ResourceException( Status.SERVER_ERROR_INTERNAL, errorMsg );
			}
			return null;
		} finally {
			resetLoggingContext();
		}
	}
}

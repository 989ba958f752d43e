/*
 * Acts as the identity provider's SAML authentication endpoint. A GET with an "spp" path attribute
 * starts an IdP-initiated flow for that profile. A GET without it, or a POST, reads a SAMLRequest
 * parameter, parses it and finds the profile by the request's entity ID. Both paths meet in
 * processAuthRequest, which issues an assertion for the current user and audits it when enabled.
 * Otherwise it hands off to authFailed, which serves a login page, redirects, or returns a failed
 * SAML response depending on the profile. Each public handler sets the "saml" logging context and
 * resets it in finally.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.SamlAuthAuditRecord;
import cz.drabevex.sso.saml.SAMLAuthRequest;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.saml.SAMLServiceProviderProfile;
import cz.drabevex.sso.services.UserInfo;

import freemarker.template.TemplateException;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.server.config.ConfigurationException;
import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLAuhorizationResource extends APIResource {

	private static final Logger log = LoggerFactory.getLogger( SAMLAuhorizationResource.class );

	private final SAMLService samlService = locator.getSamlService();

	private final AuditConfiguration auditConfig = locator.getAuditConfiguration();

	@Get
	public Representation getSAMLAuthorizationPage() throws IOException, TemplateException {
		try {
			setLoggingContext( "saml" );

			Request request = getRequest();

			String sppId = (String)request.getAttributes().get( "spp" );

			Form form = request.getResourceRef().getQueryAsForm();
			// RelayState defaults to "", so on this path the later steps never see a null relay
			// state.
			String relayState = form.getFirstValue( "RelayState", "" );

			if ( sppId == null ) {
				return doSPInitiatedAuthorization( request, form, relayState );
			}
			return doIdPInitiatedAuthorization( sppId, relayState );
		} finally {
			resetLoggingContext();
		}
	}

	/**
	 * The request is built from the profile alone, so samlReqStr is null from here on. An unknown
	 * profile id gives 400. When a request object exists, any later failure is turned into a
	 * failure answer through authFailed instead of a 500.
	 */
	private Representation doIdPInitiatedAuthorization( String sppId, String relayState ) throws IOException, TemplateException {
		SAMLServiceProviderProfile spp = null;
		spp = samlService.getServiceProviderProfile( sppId );
		if ( spp != null ) {
			SAMLAuthRequest req = SAMLAuthRequest.idpInitiated( spp );
			try {
				return processAuthRequest( spp, req, null, relayState );
			} catch ( Exception e ) {
				String errorMsg = "Error processing SAML request: " + e.getMessage();
				// Configuration errors are logged without a stack trace; every other exception is
				// logged with its trace.
				if ( e instanceof ConfigurationException ) {
					log.error( errorMsg );
				} else {
					log.error( errorMsg, e );
				}
				if ( req != null )
					return authFailed( spp, req, null, relayState, e.getMessage() );
				throw new ResourceException( Status.SERVER_ERROR_INTERNAL, errorMsg );
			}
		} else {
			log.error( "invalid SAML service provider profile '" + sppId + "' requested" );
			throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "invalid SAML service provider profile id: " + sppId );
		}
	}

	private Representation doSPInitiatedAuthorization( Request request, Form form, String relayState ) throws IOException,
		TemplateException {
		// An SP-initiated GET must carry SAMLRequest in the query; without it the client gets 400.
		String samlReqStr = form.getFirstValue( "SAMLRequest" );
		if ( samlReqStr != null ) {
			return processAuthRequest( request, samlReqStr, relayState );
		} else {
			throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "No SAMLRequest found in the URL!" );
		}
	}

	@Post
	public Representation getSAMLAuthorizationPageFromPOST( Representation entity ) throws IOException, TemplateException {
		try {
			setLoggingContext( "saml" );

			Request request = getRequest();
			// The POST body is read as a form, with the same parameter names and the same ""
			// default for RelayState as the GET.
			Form form = new Form( entity );
			String samlReqStr = form.getFirstValue( "SAMLRequest" );
			String relayState = form.getFirstValue( "RelayState", "" );
			if ( samlReqStr != null ) {
				return processAuthRequest( request, samlReqStr, relayState );
			} else {
				throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "No SAMLRequest/relayState in POST request!" );
			}
		} finally {
			resetLoggingContext();
		}
	}

	/**
	 * A parse failure throws a ResourceException that this method's own catch handles; since req
	 * is still null it is rethrown as a 500 with the generic message. An unknown entity ID raises
	 * ConfigurationException after parsing, so authFailed runs with spp null, which always ends in
	 * a failed SAML response.
	 */
	private Representation processAuthRequest( Request request, String samlReqStr, String relayState ) throws IOException,
		TemplateException {
		SAMLAuthRequest req = null;
		SAMLServiceProviderProfile spp = null;
		try {
			if ( log.isDebugEnabled() ) {
				log.debug( "SAMLRequest: " + samlReqStr );
				log.debug( "RelayState: " + relayState );
			}

			req = SAMLAuthRequest.parseURIRequest( samlReqStr );
			if ( req == null ) {
				throw new ResourceException( Status.SERVER_ERROR_INTERNAL, "Error parsing SAML request -> see log for details" );
			}

			spp = samlService.getServiceProviderProfileByEntityId( req.getEntityId() );
			if ( spp == null ) {
				throw new ConfigurationException( "No SAML Service Provider with Entity ID '" + req.getEntityId()
					+ "' is configured at '" + samlService.getEntityId() + "'!" );
			}

			return processAuthRequest( spp, req, samlReqStr, relayState );

		} catch ( Exception e ) {
			String errorMsg = "Error processing SAML request: " + e.getMessage();
			if ( e instanceof ConfigurationException ) {
				log.error( errorMsg );
			} else {
				log.error( errorMsg, e );
			}
			// A parsed request is needed to address a SAML failure response back to the service
			// provider; without one only an HTTP error is possible.
			if ( req != null )
				return authFailed( spp, req, samlReqStr, relayState, e.getMessage() );
			throw new ResourceException( Status.SERVER_ERROR_INTERNAL, errorMsg );
		}
	}

	private Representation processAuthRequest( SAMLServiceProviderProfile spp, SAMLAuthRequest req, String samlReqStr, String relayState )
		throws IOException, TemplateException, Exception {
		UserInfo user = getRequestUserInfo( "*" );
		// A user without a screen name is treated as not authenticated.
		if ( user.getScreenName() == null ) {
			return authFailed( spp, req, samlReqStr, relayState, "Authentication failed!" );
		}

		// The last argument is true only when an SP sent a SAMLRequest, and false for the
		// IdP-initiated flow.
		Representation ret = SAMLRequestUtils.authAssertion( samlService, req, relayState, user, samlReqStr != null );

		// audit...
		if ( auditConfig.isAuditSamlEnabled() ) {
			// The audit record (client IP, user FDN, profile id) is written only after an
			// assertion was built, so failed attempts are not audited here.
			AuditLog.log( new SamlAuthAuditRecord( getRequestIP(), user.getFDN(), spp.getId() ) );
		}
		return ret;
	}

	private Representation authFailed( SAMLServiceProviderProfile spp, SAMLAuthRequest req, String samlReqStr, String relayState,
		String statusMessage ) throws IOException, TemplateException {
		// Without a profile, login stays false and no redirect is tried, so the caller gets the
		// failed SAML response.
		boolean login = false;
		if ( spp != null ) {
			login = spp.isLoginEnabled();
		}
		if ( login ) {
			if ( log.isDebugEnabled() ) {
				log.debug( "sending SAML login page" );
			}
			Form form = new Form();
			if ( spp != null )
				form.set( "SPID", spp.getId() );
			// For the IdP-initiated flow samlReqStr is null and is put into the form as such.
			form.set( "SAMLRequest", samlReqStr );
			form.set( "RelayState", relayState );
			return SAMLLoginResource.loginPage( form, samlService, req, getRequest(), getResponse(), null );
		} else {
			if ( spp != null ) {
				String redirectURI = spp.getLoginRedirectURI();
				// A blank redirect URI skips redirecting and goes straight to the failure
				// response.
				if ( StringUtils.isNotBlank( redirectURI ) ) {
					if ( log.isDebugEnabled() ) {
						log.debug( spp.getId() + ": redirecting to " + redirectURI );
					}
					// replacing placeholders in redirectURI - if they are present in redirectURI
					redirectURI = redirectURI.replace( "@spid@", Reference.encode( spp.getId() ) );
					redirectURI = redirectURI.replace( "@spentityid@", Reference.encode( spp.getEntityId() ) );
					// encodeOptionalValue turns a null request or relay state into "", so the
					// placeholder simply disappears.
					redirectURI = redirectURI.replace( "@authrequest@", encodeOptionalValue( samlReqStr ) );
					redirectURI = redirectURI.replace( "@relaystate@", encodeOptionalValue( relayState ) );

					// A URI starting with "/" counts as absolute and is used as is. Other values
					// are prefixed with the root path and get spId appended, e.g. "login.page?x=1"
					// for profile "sp1" becomes root + "login.page?x=1&spId=sp1".
					if ( isAbsolute( redirectURI ) ) {
						getResponse().redirectSeeOther( redirectURI );
					} else {
						// redirect to internal resource
						if ( redirectURI.indexOf( '?' ) != -1 ) {
							getResponse().redirectSeeOther( RequestUtils.getRootPath( getRequest() ) + redirectURI + "&spId="
								+ Reference.encode( spp.getId() ) );
						} else {
							getResponse().redirectSeeOther( RequestUtils.getRootPath( getRequest() ) + redirectURI + "?spId="
								+ Reference.encode( spp.getId() ) );
						}
					}
				}
			}
			if ( log.isDebugEnabled() ) {
				log.debug( "sending 'SAML authentication failed' response to SP" );
			}
			// Every non-login case ends here, whether or not a redirect was set on the response
			// above.
			return SAMLRequestUtils.failedResponse( samlService, req, relayState, statusMessage );
		}
	}

	private String encodeOptionalValue( String relayState ) {
		if ( relayState != null )
			return Reference.encode( relayState );
		return "";
	}

	private boolean isAbsolute( String redirectURI ) {
		return redirectURI.startsWith( "/" ) || redirectURI.startsWith( "https://" ) || redirectURI.startsWith( "http://" );
	}

}

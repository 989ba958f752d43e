/*
 * Handles the POST from the OIDC login page. The authorization request is rebuilt from the
 * forwarded "requestParameters" field, and its client and redirect URI are checked again. The user
 * is authenticated in one of two ways. The first is a client certificate verified against the
 * authentication-certificate CA, which names its connector and user id. The second is a connector
 * id with username and password. On success the user agent gets a 303 redirect to a URI carrying
 * an authorization code. Authentication failures send it back to the login page with the original
 * parameters and an error, while a bad authorization request ends in a 500 ResourceException.
 */
package cz.drabevex.sso.server.resources.oidc;

import cz.drabevex.libs.util.Base64;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.SamlAuthAuditRecord;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateVerificationException;
import cz.drabevex.sso.cert.CertificateVerifier;
import cz.drabevex.sso.cert.SubjectAlternativeName;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.oidc.AuthorizationRequest;
import cz.drabevex.sso.oidc.OIDCClientProfile;
import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.server.resources.APIResource;
import cz.drabevex.sso.services.AuthCertService;
import cz.drabevex.sso.services.AuthMethod;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.auth.impl.LDAPAuthResult;
import cz.drabevex.sso.services.auth.impl.ManualAuthMethod;
import cz.drabevex.sso.services.impl.AuthCertInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OIDC login form
 *
 */
public class OIDCLoginResource extends APIResource {

	private static final Logger log = LoggerFactory.getLogger(OIDCLoginResource.class);

	private final AuditConfiguration auditConfig = locator.getAuditConfiguration();
	
	
	@Post
	public Representation login(Representation entity) {
		Form form = new Form(entity);
		// The "" default gives an empty query form instead of failing on a missing field.
		String requestParameters = form.getFirstValue("requestParameters", "");
		Form queryForm = new Form(requestParameters);
		AuthorizationRequest authorizationRequest = new AuthorizationRequest(queryForm, requestParameters);

		try {
			setLoggingContext("oidc");
			if (authorizationRequest.isInvalid()) {
				// This is thrown outside the inner try, so it ends as a 500 rather than a redirect
				// to the login page.
				throw new Exception("BAD Login Request - missing authorization request parameters.");
			} 
			OIDCService oidcService = locator.getOidcService();
			OIDCClientProfile oidcClient = oidcService.getServiceProviderProfileByClientId(authorizationRequest.getClientId());
			if(oidcClient == null || !oidcClient.matchRedirectURI(authorizationRequest.getRedirectURI())) {
				throw new Exception("BAD Login Request - invalid authorization request parameters.");
			}
	
			Representation ret = null;
			// Any exception in this block redirects back to the login page with the exception
			// message as the error.
			try {
				String connectorId = form.getFirstValue("connectorId");
				String username = form.getFirstValue("username");
				String password = form.getFirstValue("password");
				String authCertBase64 = form.getFirstValue("authCert");
	
				LDAPAuthResult authResult = new LDAPAuthResult();
				X509Certificate authCert = null;
				// A blank certificate field skips certificate login. A malformed certificate
				// throws here, which leads to the login-page redirect without trying the password.
				if(!StringUtils.isBlank(authCertBase64)) {
					authCert = tryParseCertificate(authCertBase64);
				}
	
				DirectoryConnector connector;
				// The certificate path is taken only when the certificate parses and verifies. A
				// certificate that parses but fails verification falls through to the connector
				// and password checks.
				if (authCert!=null && isValidAPICert(authCert)) {
					log.debug("received valid user authentication certificate => authenticate OIDC");
					UniqueUserId userId = parseUserId(authCert);
					connector = getConnector(userId.connectorId);
					// In this path the connector and user id come from the certificate, and
					// `uidAuth` asks only for the connector's user-id attribute, with no password.
					ManualAuthMethod manualAuth = (ManualAuthMethod) connector.getAuthMethod("Manual");
					if (manualAuth == null || !manualAuth.isEnabled()) {
						throw new Exception(
								"Misconfigured authentication connector '" + connectorId + "' - login not possible (manual authentication not enabled)!");
					}
	
					List<String> authAttributes = new ArrayList<String>();
					authAttributes.add(connector.getUserIdAttribute());
					
					connector.uidAuth(userId.userId, authAttributes, authResult);
				} else {
					// Checked in this order: connector id present, manual authentication enabled,
					// then both credentials non-blank. Each failure carries a message key.
					if (StringUtils.isBlank(connectorId)) {
						throw new Exception("m:saml.auth.noconnector");
					}
					connector = getConnector(connectorId);
					AuthMethod manualAuth = connector.getAuthMethod("Manual");
					if (manualAuth == null || !manualAuth.isEnabled()) {
						throw new Exception(
								"Misconfigured authentication connector '" + connectorId + "' - login not possible (manual authentication not enabled)!");
					}
					if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
						throw new Exception("m:saml.auth.nocredentials");
					}
					connector.authUser(username, password, authResult);
				}
		
				// Both paths fill the same result object, so one success check covers them.
				if (!authResult.isSuccess()) {
					throw new Exception("m:saml.auth.failed");
				}
	
				Map<String, Object> attributes = authResult.getAttributes();
				UserInfo user = new UserInfo((String)null);
				user.setAttributes(attributes);
				// The screen name is the connector's user-id attribute when non-blank, otherwise
				// the submitted username. In the certificate path that username may be null.
				String uid = user.getFirstValue(connector.getUserIdAttribute());
				if (StringUtils.isNotBlank(uid)) {
					user.setScreenName(uid);
				} else {
					user.setScreenName(username);
				}
				
				user.setDn(authResult.getUserDn());
				redirectSeeOther(oidcService.makeRedirectWithAuthorizationCodeURI(authorizationRequest, user));

				if (auditConfig.isAuditSamlEnabled()) {
				    AuditLog.log(new SamlAuthAuditRecord(getRequestIP(), user.getFDN(), oidcClient.getClientId()));            
				}
				
			} catch (Exception e) {
				log.debug("error during OIDC login", e);
				// The message is URL-encoded as UTF-8, so "m:saml.auth.failed" is sent as
				// "m%3Asaml.auth.failed". A null message becomes "null".
				redirectSeeOther("login.page?" + authorizationRequest.getRequestParameters() + "&error=" + URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8"));
			}
			// Always null here; the response is the redirect already set on the resource.
			return ret;
		} catch (Exception e) {
	        String errorMsg = "Error processing SAML request: " + e.getMessage();
	        log.error(errorMsg, e);
	        throw new ResourceException(Status.SERVER_ERROR_INTERNAL, errorMsg);
		} finally {
			resetLoggingContext();
		}
	}
	
	/**
	 * Holds the connector id and user id read from a certificate's alternative names.
	 */
	static class UniqueUserId {
		public String connectorId;
		public String userId;
	}
	
	/**
	 * Scans "OTHER" alternative names. The UID OID value becomes the connector id and the CN OID
	 * value becomes the user id. A later match overwrites an earlier one, and a missing name stays
	 * null.
	 */
	private UniqueUserId parseUserId(X509Certificate authCert) {
		UniqueUserId ret = new UniqueUserId();
		
		CertificateInfo info = new CertificateInfo("authCert", authCert, false);
		
		for (SubjectAlternativeName san : info.getAltNames()) {
			switch (san.getType()) {
			  case "OTHER":
				  if (AuthCertInfo.DS_OID_UID.equals(san.oidAsASN1())) {
					  ret.connectorId = san.getValue();
				  } else if (AuthCertInfo.DS_OID_CN.equals(san.oidAsASN1())) {
					  ret.userId = san.getValue();
				  }
				  break;
			  default:
			}
		}

		return ret;
	}
	
	  /**
	   * Verifies against the CA certificate from the authentication-certificate service. Every
	   * listed exception is logged at debug level and reported as false, so verification problems
	   * never leave this method.
	   */
	  private boolean isValidAPICert(X509Certificate authCert) {
	    AuthCertService authCertService = locator.getAuthCertService();
	    try {
	      CertificateVerifier.verify(authCert, authCertService.getCACertificate());
	      return true;
	    } catch (CertificateVerificationException | GeneralSecurityException | InvalidParamException e) {
	      log.debug("failed to verify user authentication certificate: " + e.getMessage(), e);
	      return false;
	    }
	  }

	  /**
	   * The decoded bytes go to the standard X.509 `CertificateFactory`, which throws
	   * `CertificateException` on data it cannot parse.
	   */
	  private X509Certificate tryParseCertificate(String authCertBase64) throws CertificateException {
		    byte[] certData = Base64.decode(authCertBase64);
		    InputStream certStream = new ByteArrayInputStream(certData);
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    X509Certificate authCert = (X509Certificate) cf.generateCertificate(certStream);
		    return authCert;
	  }
	  
	  
	  private DirectoryConnector getConnector(String connectorId) throws Exception {
	    DirectoryConnectorService authService = locator.getLDAPService().getConnectorService();
	    DirectoryConnector connector = authService.getConnector(connectorId);
	    // An unknown connector id becomes an exception whose message ends up in the login-page
	    // redirect.
	    if (connector == null) {
	      throw new Exception("Invalid authentication connector '" + connectorId + "' - login not possible!");
	    }
	    return connector;
	  }	
}

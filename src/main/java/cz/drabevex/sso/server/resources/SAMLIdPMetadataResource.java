/*
 * Produces identity provider metadata XML for the service provider profile named by the "spp" path
 * attribute. It renders samlIdPMetadata.ftl with the profile, the IdP entity ID, the configured
 * base URL and a Base64 signing certificate. The certificate's alias is read from that profile's
 * config section, and it comes from the default store. The XML is returned as the attachment
 * "<id>-idp.xml". An unknown profile, or an I/O or certificate error, yields a short HTML message
 * instead.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.saml.SAMLServiceProviderProfile;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides identity provider metadata for a service provider profile.
 * 
 */
public class SAMLIdPMetadataResource extends APIResource {

	private static final Logger log = LoggerFactory.getLogger( SAMLIdPMetadataResource.class );

	@Get
	public Representation getIdPMetadata() throws InvalidParamException {
		String sppId = (String)getRequest().getAttributes().get( "spp" );

		CertificateService certService = locator.getCertificateService();
		SAMLService samlService = locator.getSamlService();

		SAMLServiceProviderProfile spp = samlService.getServiceProviderProfile( sppId );

		Representation ret;

		try {
			if ( spp != null ) {
				SimpleHash ctx = new SimpleHash();

				Template template = SAMLRequestUtils.getSAMLTemplate( spp, "samlIdPMetadata.ftl" );

				Config config = locator.getConfig();

				// The section name is built from the profile id, e.g. "crm" gives "samlsp_crm",
				// whose "samlspCertificate" entry holds the certificate alias.
				ConfigSection section = config.getSection( "samlsp_" + sppId );
				String alias = section.get( "samlspCertificate" );
				X509Certificate cert = certService.getCertificate( certService.getDefaultStoreId(), alias );
				// getEncoded yields the certificate's DER bytes, which are Base64-encoded for
				// embedding in the metadata template.
				String certBase64 = Base64.encodeBytes( cert.getEncoded() );

				ctx.put( "certBase64", certBase64 );
				ctx.put( "spp", spp );
				ctx.put( "entityId", samlService.getEntityId() );
				ctx.put( "baseURL", config.get( "samlidp.baseURL" ) );

				final Disposition disposition = new Disposition( Disposition.TYPE_ATTACHMENT );
				String fileName = sppId + "-idp.xml";
				disposition.setFilename( fileName );

				ret = new TemplateRepresentation( template, ctx, MediaType.APPLICATION_XML );
				ret.setDisposition( disposition );
			} else {
				// The id comes from the request path and is echoed into an HTML body, hence the
				// HTML escaping.
				ret = new StringRepresentation( "invalid SAML service provider profile id: " + StringEscapeUtils.escapeHtml( sppId ),
					MediaType.TEXT_HTML );
				log.error( "invalid SAML service provider profile '" + sppId + "' requested" );
			}
		} catch ( IOException e ) {
			ret = new StringRepresentation( "error generating requested document - see log for details", MediaType.TEXT_HTML );
			log.error( "failed to generate IdP metadata", e );
		} catch ( CertificateException e ) {
			ret = new StringRepresentation( "error generating requested document - see log for details", MediaType.TEXT_HTML );
			log.error( "failed to generate IdP metadata", e );
		}

		return ret;
	}

}

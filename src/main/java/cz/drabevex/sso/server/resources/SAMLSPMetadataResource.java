/*
 * Renders samlSPMetadata.ftl, looked up with a null profile, filling in the SP service's entity ID
 * and the samlidp.baseURL setting. The XML is offered as the attachment "sp.xml".
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.saml.SAMLSPService;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the service provider metadata of this server (as SAML SP of the configured IdPs).
 * 
 */
public class SAMLSPMetadataResource extends APIResource {

	private static final Logger log = LoggerFactory.getLogger( SAMLSPMetadataResource.class );

	@Get
	public Representation getSPMetadata() {
		SAMLSPService samlSPService = locator.getSamlSPService();

		Representation ret;

		try {
			SimpleHash ctx = new SimpleHash();

			Template template = SAMLRequestUtils.getSAMLTemplate( null, "samlSPMetadata.ftl" );

			Config config = locator.getConfig();

			ctx.put( "entityId", samlSPService.getEntityId() );
			// The base URL is read from the samlidp.baseURL key even though this is SP metadata;
			// the template receives it as baseURL.
			ctx.put( "baseURL", config.get( "samlidp.baseURL" ) );

			final Disposition disposition = new Disposition( Disposition.TYPE_ATTACHMENT );
			disposition.setFilename( "sp.xml" );

			ret = new TemplateRepresentation( template, ctx, MediaType.APPLICATION_XML );
			ret.setDisposition( disposition );
		} catch ( IOException e ) {
			ret = new StringRepresentation( "error generating requested document - see log for details", MediaType.TEXT_HTML );
			log.error( "failed to generate SP metadata", e );
		}

		return ret;
	}

}

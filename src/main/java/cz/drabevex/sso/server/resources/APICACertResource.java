/*
 * Serves the certificate from the apiKeystore of the api config section as a DER attachment named
 * apicert.cer, whatever the query holds.
 */
package cz.drabevex.sso.server.resources;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;

/**
 * Returns our CA certficate
 *
 */
public class APICACertResource extends CertificateDownloadResource {

  @Override
  @Get
  public Representation getCert() {
    return extractCertificate("api", "apiKeystore", "der", "apicert.cer");
  }

}

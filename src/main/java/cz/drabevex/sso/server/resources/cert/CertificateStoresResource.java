/*
 * Exposes a GET endpoint that returns all certificate stores the certificate service reports,
 * taking no parameters and applying no filtering.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateStoreInfo;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.util.Collection;

import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class CertificateStoresResource extends ServerResource{

    private final CertificateService certService = KeyShieldServiceLocator.getInstance().getCertificateService();

    @Get
    public Collection<CertificateStoreInfo> getCertificateStores() {
        return certService.getStores();
    }



}

/*
 * Lists the certificates of one store, chosen by the storeId path attribute and filtered by the
 * keyUsage and keyEntry query parameters. The list is sorted so the CA root certificate comes
 * first and the rest follow by alias.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.KeyUsageFilter;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.resources.APIResourceBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.restlet.data.Form;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;

public class CertificatesResource extends APIResourceBase {
    private final CertificateService  certService = locator.getCertificateService();


    /**
     * Vraci seznam certifikatu z uloziste dle filtru
     */
    @Get
    @Options
    public Representation getCertificates() throws InvalidParamException {
        Form queryParams=getReference().getQueryAsForm();
        // keyUsage must name a KeyUsageFilter constant exactly and defaults to ANY; an unknown
        // name makes valueOf throw IllegalArgumentException.
        KeyUsageFilter keyUsage=KeyUsageFilter.valueOf(queryParams.getFirstValue("keyUsage", KeyUsageFilter.ANY.name()));
        // Only the exact string true turns on key-entry filtering; TRUE, any other value or a
        // missing value means false.
        boolean keyEntry="true".equals(queryParams.getFirstValue("keyEntry","false"));
        List<CertificateInfo> certs=certService.getCertificates(getAttribute("storeId"), keyEntry, keyUsage);
        // The list returned by the service is sorted in place, so it must be modifiable.
        Collections.sort(certs, new CertComparator());
        result.put("entries", certs);
        return jsonResult();
    }

    private static class CertComparator implements Comparator<CertificateInfo>{
        CertComparator(){}

        @Override
        public int compare(CertificateInfo o1, CertificateInfo o2) {
            // An alias equal to ca-root-cert, ignoring case, sorts before everything else; other
            // aliases compare case-sensitively, so B sorts before a.
            if(o1.getAlias().equalsIgnoreCase("ca-root-cert"))return -1;
            if(o2.getAlias().equalsIgnoreCase("ca-root-cert"))return 1;
            return o1.getAlias().compareTo(o2.getAlias());
        }
    }
}

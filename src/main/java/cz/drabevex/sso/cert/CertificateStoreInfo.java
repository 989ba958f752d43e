package cz.drabevex.sso.cert;

/**
 * Identification of one certificate store, as listed to the web UI.
 */
public class CertificateStoreInfo {

    private final String id;
    private final String name;

    public CertificateStoreInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

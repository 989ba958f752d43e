package cz.drabevex.sso.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.drabevex.sso.ex.AppException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateServiceImplTest {

    private static final char[] CA_PASSWORD = "changeit".toCharArray();

    @TempDir
    Path keys;

    @BeforeAll
    static void registerProvider() {
        // as KShieldApplication does at start-up
        Security.addProvider(new BouncyCastleProvider());
    }

    @Test
    void createImportListExportAndSign() throws Exception {
        CertificateService service = new CertificateServiceImpl(keys.toString(), "store-pass");
        CertificateAuthority ca = service.getCA();
        X509Certificate caCert = ca.getCertificate();

        // PEM certificate without key
        CertificateWithPrivateKey foreign = ca.createSelfsignedCertificate(KeyAlgorithm.EC, "cn=foreign.example", 1, 0, 0, false);
        X509Certificate pemCert = CertificateUtils.loadX509Certificate(new ByteArrayInputStream(pem(foreign.getCertificate())));
        service.store("ca", "foreign", pemCert);
        // a password change on a certificate entry rewrites it in place
        service.chpass("ca", "foreign", CA_PASSWORD, CA_PASSWORD);

        // PKCS#12 with key
        CertificateWithPrivateKey server = ca.createSelfsignedCertificate(KeyAlgorithm.RSA, "cn=server.example,o=Test", 1, 2048, 184, false);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("x", server.getPrivateKey(), "p12-pass".toCharArray(), server.getChain());
        ByteArrayOutputStream p12File = new ByteArrayOutputStream();
        p12.store(p12File, "p12-pass".toCharArray());
        CertificateWithPrivateKey imported = CertificateUtils.loadPKCS12(new ByteArrayInputStream(p12File.toByteArray()), "p12-pass".toCharArray());
        service.store("ca", "server", imported.getCertificate(), imported.getPrivateKey(), imported.getChain());

        assertEquals(Set.of("ca-root-cert", "foreign", "server"), aliases(service.getCertificates("ca", false, KeyUsageFilter.ANY)));
        assertEquals(Set.of("ca-root-cert", "server"), aliases(service.getCertificates("ca", true, KeyUsageFilter.ANY)));

        // export, as CertificateExportPKCS12Resource does
        CertificateWithPrivateKey withKey = service.getCertificateWithPrivateKey("ca", "server");
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        CertificateUtils.writePKCS12(export, "server", "export-pass", withKey.getPrivateKey(), withKey.getChain());
        KeyStore exported = KeyStore.getInstance("PKCS12");
        exported.load(new ByteArrayInputStream(export.toByteArray()), "export-pass".toCharArray());
        assertArrayEquals(server.getPrivateKey().getEncoded(), exported.getKey("server", "export-pass".toCharArray()).getEncoded());

        // CSR of the imported entry signed by the CA, as CertificateCreateCSRResource and CertificateSignResource do
        ByteArrayOutputStream csr = new ByteArrayOutputStream();
        CertificateUtils.writeCSR(csr, withKey);
        CertificateInfo request = CertificateUtils.parseCSR("signed", new ByteArrayInputStream(csr.toByteArray()));
        service.store("ca", "signed", ca.createCertificate(request, CA_PASSWORD));

        X509Certificate signed = service.getCertificate("ca", "signed");
        CertificateVerifier.verify(signed, caCert);
        assertEquals(server.getCertificate().getPublicKey(), signed.getPublicKey());
        assertEquals("server.example", service.getCertificateInfo("ca", "signed").getCn());
        assertThrows(CertificateVerificationException.class, () -> CertificateVerifier.verify(pemCert, caCert));
    }

    @Test
    void reopeningTheStoreWithAWrongPasswordIsRefused() throws Exception {
        X509Certificate caCert = new CertificateServiceImpl(keys.toString(), "store-pass").getCA().getCertificate();

        assertEquals(caCert, new CertificateServiceImpl(keys.toString(), "store-pass").getCA().getCertificate());
        assertThrows(AppException.class, () -> new CertificateServiceImpl(keys.toString(), "wrong-pass"));
    }

    private static Set<String> aliases(List<CertificateInfo> certs) {
        return certs.stream().map(CertificateInfo::getAlias).collect(Collectors.toSet());
    }

    private static byte[] pem(X509Certificate cert) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(cert);
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}

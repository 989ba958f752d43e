/*
 * Checks that SAMLAuthRequest.parseURIRequest reads the same AuthnRequest in two forms:
 * raw-DEFLATE compressed and then Base64 encoded, as the HTTP-Redirect binding sends it, and
 * Base64 encoded alone. From these it must take the issuer as entity id, the ID and the assertion
 * consumer URL.
 */
package cz.drabevex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.drabevex.sso.saml.SAMLAuthRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class XMLUtilsTest {

    private static final String REQUEST = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"id1\""
            + " AssertionConsumerServiceURL=\"https://sp.test/acs\"><saml:Issuer>https://sp.test</saml:Issuer>"
            + "</samlp:AuthnRequest>";

    @Test
    void readsDeflatedAndPlainRequests() throws Exception {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // The true flag makes raw DEFLATE without a zlib header or checksum; closing the stream at
        // the end of the try flushes all data before toByteArray.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(REQUEST.getBytes(StandardCharsets.UTF_8));
        }
        SAMLAuthRequest req = SAMLAuthRequest.parseURIRequest(Base64.getEncoder().encodeToString(deflated.toByteArray()));
        assertEquals("https://sp.test", req.getEntityId());
        assertEquals("id1", req.getId());

        req = SAMLAuthRequest.parseURIRequest(Base64.getEncoder().encodeToString(REQUEST.getBytes(StandardCharsets.UTF_8)));
        assertEquals("https://sp.test/acs", req.getAssertionConsumerServiceURL());
    }
}

/*
 * Runs CertificateChpassResource inside a Restlet Application with a Router and no network. The
 * service locator holds a proxy CertificateService and an empty audit configuration. The proxy
 * records each chpass call, which lets the test see whether a post reached the service. setUp
 * installs these before each test, and tearDown stops the application and clears them from the
 * locator.
 */
package cz.drabevex.sso.server.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.server.resources.cert.CertificateChpassResource;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.routing.Router;

/**
 * A form posted to the CA password change form resource: refused with the password validator's
 * message when the repetition differs, passed on (the password changed) when it matches.
 */
class AbstractFormResourceTest {

    /**
     * Tests reach the same locator through getInstance, so whatever is set here is reset in
     * tearDown.
     */
    private final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

    /** "old->new" of each password change the certificate service was asked for */
    private final List<String> changes = new ArrayList<>();

    private Application app;

    @BeforeEach
    void setUp() throws Exception {
        // The proxy handles only isCaCert (answers true) and chpass (records the change); any
        // other method throws, so an unexpected call shows up as a failure.
        locator.setCertificateService((CertificateService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CertificateService.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "isCaCert":
                        return true;
                    case "chpass":
                        // Arguments 2 and 3 are read as char arrays, the CA password and the new
                        // password, giving "old->n3w" for the valid post.
                        changes.add(new String((char[]) args[2]) + "->" + new String((char[]) args[3]));
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                }));
        locator.setAuditConfiguration(new AuditConfiguration(new ConfigSection("audit")));

        app = new Application(new Context());
        Router router = new Router(app.getContext());
        // The storeId and alias parts of the template take "ca" and "root" from the URI built in
        // post.
        router.attach("ca/chpass/{storeId}/{alias}", CertificateChpassResource.class);
        app.setInboundRoot(router);
        app.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        app.stop();
        locator.setCertificateService(null);
        locator.setAuditConfiguration(null);
    }

    @Test
    void invalidFormIsRefusedWithValidatorMessageAndValidOneIsSaved() throws Exception {
        Response refused = post("old", "n3w", "other");
        // A refused form answers with status 500 and a JSON body whose msg list carries the error.
        assertEquals(Status.SERVER_ERROR_INTERNAL, refused.getStatus());
        List<?> msg = (List<?>) new ObjectMapper().readValue(refused.getEntity().getText(), Map.class).get("msg");
        assertEquals(1, msg.size());
        Map<?, ?> error = (Map<?, ?>) msg.get(0);
        assertEquals("ERROR", error.get("severity"));
        assertEquals("m:cfg.err.passmatch", error.get("message"));
        // An empty changes list shows the mismatch was stopped before chpass was called.
        assertTrue(changes.isEmpty());

        Response saved = post("old", "n3w", "n3w");
        assertEquals(Status.SUCCESS_OK, saved.getStatus());
        // With a matching repetition, chpass receives the CA password "old" and the new password
        // "n3w".
        assertEquals(List.of("old->n3w"), changes);
    }

    /**
     * Builds a POST to ca/chpass/ca/root with the three passwords as a JSON body and hands it
     * straight to the application.
     */
    private Response post(String caPassword, String newPassword, String repeat) {
        Map<String, Object> values = new TreeMap<>();
        values.put("password_ca", caPassword);
        values.put("password_new", newPassword);
        values.put("password_repeat", repeat);
        Request request = new Request(Method.POST, "http://127.0.0.1/ca/chpass/ca/root", new JacksonRepresentation<>(values));
        request.getResourceRef().setBaseRef("http://127.0.0.1/");
        return app.handle(request);
    }
}

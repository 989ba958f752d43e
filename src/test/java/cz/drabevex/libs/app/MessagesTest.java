package cz.drabevex.libs.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.sso.services.KShieldAlertService;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void startupErrorsAreFoundAndClearedByKey() {
        KShieldAlertService alerts = new KShieldAlertService();
        alerts.logStartupError("ldap", "LDAP failed", null);
        alerts.logStartupError("https", "no keystore", null);

        Messages ldap = new Messages();
        alerts.getStartupMessages(ldap, "ldap");
        assertEquals(1, ldap.getMessages().size());
        assertEquals("startup", ldap.getMessages().get(0).getSubject());

        alerts.clearStartupErrors("ldap");
        assertFalse(alerts.getStartupMessages().contains(Message.Severity.ERROR, "ldap"));
        assertTrue(alerts.getStartupMessages().contains(Message.Severity.ERROR, "https"));
    }

    @Test
    void subjectIsAKeyAndMergedMessagesGetTheKey() {
        Messages msg = new Messages();
        msg.addWarning("ca.cert.defaultPass", "m:ca.cert.defaultpasswordmsg");
        assertTrue(msg.contains(Message.Severity.WARNING, "ca.cert.defaultPass"));
        assertFalse(msg.contains(Message.Severity.ERROR, "ca.cert.defaultPass"));

        Messages conn = new Messages();
        conn.addError("connection refused");
        msg.add(conn, "ldapServers");
        assertTrue(msg.contains(Message.Severity.ERROR, "ldapServers"));
    }

    @Test
    void serializesToJsonWithoutNulls() throws Exception {
        Messages msg = new Messages();
        msg.addError("port", "Missing value!").t("cfg.err.valuemissing");
        String json = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .writeValueAsString(msg);
        assertTrue(json.startsWith("[{"), json);
        assertTrue(json.contains("\"severity\":\"ERROR\""), json);
        assertTrue(json.contains("\"message\":\"Missing value!\""), json);
        assertTrue(json.contains("cfg.err.valuemissing"), json);
        assertFalse(json.contains("null"), json);
    }
}

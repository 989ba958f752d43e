/*
 * Round-trips a certificate through the web forms. The renew form made from a CertificateInfo is
 * written as a JSON object and parsed back into a map as if posted. With the CA password added,
 * the map is validated and set on a fresh create form. fill then copies the values into a second
 * CertificateInfo, which must end with the same subject, alternative names and key usage.
 */
package cz.drabevex.sso.server.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.StringTransformer;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.SubjectAlternativeName;
import cz.drabevex.sso.cert.SubjectAlternativeName.SubjectType;

import java.io.StringWriter;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CertificateFormTest {

	@Test
	void renewFormRenderedAsJsonAndPostedBackFillsTheCertificate() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		PublicKey key = kpg.generateKeyPair().getPublic();
		CertificateInfo cert = new CertificateInfo("web", "CN=web.example.org,OU=IT,O=Org,C=CZ", key);
		cert.addAltName(new SubjectAlternativeName(SubjectType.DNS, "web.example.org"));
		cert.addAltName(new SubjectAlternativeName(SubjectType.IP, "127.0.0.1"));
		cert.setKeyUsage(0x80 | 0x20);
		CertificateForm renew = CertificateForm.renewCertificateForm(cert);

		StringWriter out = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(out);
		gen.writeStartObject();
		// Only the values of the renew form's first section are written, and together with the CA
		// password they must be enough for the create form to validate.
		JsonUtils.writeValues(gen, renew.getSections().get(0).getValues(), StringTransformer.IDENTITY, true);
		gen.writeEndObject();
		gen.flush();
		Map<String, Object> posted = JsonUtils.parseObjectValue(out.toString());
		// The CA password is put in as a user would enter it; the certificate fields come only
		// from the JSON above.
		posted.put("password_ca", "secret");

		CertificateForm form = CertificateForm.createCertificateForm();
		Messages msg = new Messages();
		// On failure, the assertion message shows the validation messages.
		assertTrue(form.validate("create-form", new ConfigValues(form, posted), msg), msg.getMessages().toString());
		form.set("create-form", new ConfigValues(form, posted), msg);
		// fill has to replace "CN=old", so the subject check proves the form carried the subject
		// through.
		CertificateInfo filled = new CertificateInfo("web", "CN=old", key);
		form.fill(filled);

		assertEquals(cert.getSubject(), filled.getSubject());
		// Comparing the string forms checks both entries, DNS and IP, in order.
		assertEquals(cert.getAltNames().toString(), filled.getAltNames().toString());
		assertEquals(0x80 | 0x20, filled.getKeyUsage());
	}
}

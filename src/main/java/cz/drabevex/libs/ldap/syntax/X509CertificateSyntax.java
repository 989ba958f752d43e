/*
 * Parses the value bytes as an X.509 certificate and builds HTML paragraphs with its subject,
 * issuer, serial and validity. If parsing fails, it falls back to the Base64 text of the bytes,
 * and isBinary marks every value as binary.
 */
package cz.drabevex.libs.ldap.syntax;

import cz.drabevex.libs.ldap.LDAPValueSyntax;
import cz.drabevex.libs.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders a DER certificate as an HTML fragment with its main fields. A value that does not parse
 * is shown in Base64.
 */
public class X509CertificateSyntax implements LDAPValueSyntax {

	public String toString(byte[] bytes) {
		try {
			// The cast holds because an X.509 certificate factory produces X509Certificate
			// objects.
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
			StringBuilder sb = new StringBuilder(500);
			// Subject and issuer names come from the certificate bytes, so they are HTML-escaped
			// before going into the markup.
			sb.append("<p class=\"margin-top-0\">Subject: " + StringEscapeUtils.escapeHtml(cert.getSubjectX500Principal().getName()) + "</p>");
			sb.append("<p class=\"margin-top-0\">Issuer: " + StringEscapeUtils.escapeHtml(cert.getIssuerX500Principal().getName()) + "</p>");
			// Serial in uppercase hex, e.g. 255 becomes "FF".
			sb.append("<p class=\"margin-top-0\">Serial: " + cert.getSerialNumber().toString(16).toUpperCase() + "</p>");
			sb.append("<p class=\"margin-top-0\">Valid: " + cert.getNotBefore() + " - " + cert.getNotAfter() + "</p>");
			return sb.toString();
		} catch (CertificateException e) {
			return "<p class=\"margin-top-0\">Base64: " + Base64.encodeBytes(bytes) + "</p>";
		}
	}

	public boolean isBinary() {
		return true;
	}
}

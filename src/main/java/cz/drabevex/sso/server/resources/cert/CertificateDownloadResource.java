/*
 * Turns a stored certificate into a downloadable attachment in one of several formats, chosen by
 * the "format" query parameter and defaulting to DER. getCert reads storeId and alias from the
 * path and delegates to extractCertificate, which subclasses also call with fixed arguments.
 * extractCertificate loads the certificate, tries to load its chain and passes both to
 * toRepresentation. That method picks the body, media type and file extension for the format, then
 * names the attachment either with the requested file name or from the alias.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.resources.APIResourceBase;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for downloading certificates and certificate chains.
 * Users may download certificate in DER or PEM format (with possibility to select chain).
 */
public class CertificateDownloadResource extends APIResourceBase {

	private static final Logger log = LoggerFactory.getLogger(CertificateDownloadResource.class);

	private final CertificateService certService = locator.getCertificateService();

	/**
	 * Download a certificate
	 */
	@Get
	public Representation getCert() throws InvalidParamException, CertificateEncodingException, CMSException, IOException {
		String storeId = Reference.decode(this.getAttribute("storeId"));
		String alias = Reference.decode(this.getAttribute("alias"));

		Form queryParams = this.getReference().getQueryAsForm();

		String format = queryParams.getFirstValue("format", "der");

		return extractCertificate(storeId, alias, format, null);
	}

	protected Representation extractCertificate(String storeId, String alias, String format, String reqfileName)
			throws InvalidParamException, CertificateEncodingException, CMSException, IOException {
		// get certificate
		X509Certificate cert = certService.getCertificate(storeId, alias);

		// try to find chain
		Certificate[] chain;
		try {
			// A missing chain is not treated as an error: the InvalidParamException is swallowed,
			// and a null chain makes the chain formats fall back to the single certificate.
			chain = certService.getCertificateChain(storeId, alias);
		} catch (InvalidParamException e) {
			chain = null;
		}

		// build representation
		Representation ret = toRepresentation(cert, chain, format, alias, reqfileName);

		return ret;
	}

	private Representation toRepresentation(X509Certificate cert, Certificate[] chain, String format, String alias, String reqfileName)
			throws CertificateEncodingException, CMSException, IOException {
		Representation ret;
		Disposition disposition;
		String extension;

		// DER X.509 certificate (as *.cer file)
		if ("der".equalsIgnoreCase(format)) {
			ret = new ByteArrayRepresentation(cert.getEncoded(), MediaType.APPLICATION_OCTET_STREAM);
			extension = ".cer";
			disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
		} else if ("text".equalsIgnoreCase(format)) {
			// Builds a readable summary of version, subject, issuer, serial number, algorithm and
			// validity, then appends the certificate and its public key as PEM blocks separated by
			// a blank line.
			StringBuilder sb = new StringBuilder(2000);

			append(sb, "X509 certificate version: ", cert.getVersion(), "\n");
			append(sb, " Subject: ", cert.getSubjectDN(), "\n");
			append(sb, " Issuer: ", cert.getIssuerDN(), "\n");
			append(sb, " Serial Number: ", cert.getSerialNumber(), "\n");
			append(sb, " Signature Algorithm: ", cert.getSigAlgName(), "\n");
			append(sb, " Not Valid Before: ", cert.getNotBefore(), "\n");
			append(sb, " Not Valid After: ", cert.getNotAfter(), "\n");
			sb.append('\n');

			appendPem(cert, sb);
			sb.append('\n');
			appendPem(cert.getPublicKey(), sb);

			String pemCert = sb.toString();
			ret = new StringRepresentation(pemCert, MediaType.TEXT_PLAIN);
			extension = ".txt";
			disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
		} else if ("pem_public_key".equalsIgnoreCase(format)) {
			StringBuilder sb = new StringBuilder(2000);

			appendPem(cert.getPublicKey(), sb);

			String pemCert = sb.toString();
			ret = new StringRepresentation(pemCert, MediaType.TEXT_PLAIN);
			extension = "_public_key.pem";
			disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
		} else if ("p7b_chain".equalsIgnoreCase(format)) {
			// P7B DER format
			CMSSignedData data = createP7BChain(cert, chain);

			ret = new ByteArrayRepresentation(data.getEncoded(), MediaType.APPLICATION_OCTET_STREAM);
			extension = "_chain.p7b";
			disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
		} else if ("pem_chain".equalsIgnoreCase(format)) {
			StringWriter out = new StringWriter(4000);
			try (JcaPEMWriter pemWriter = new JcaPEMWriter(out)) {
				// without a chain only the certificate itself is written
				for (Certificate cer : chain != null ? chain : new Certificate[]{cert}) {
					pemWriter.writeObject(cer);
				}
				pemWriter.flush();
			}
			out.flush();
			// The PEM text is encoded as UTF-8 bytes and sent as a binary octet stream rather than
			// as text/plain.
			ret = new ByteArrayRepresentation(out.getBuffer().toString().getBytes(StandardCharsets.UTF_8), MediaType.APPLICATION_OCTET_STREAM);
			extension = "_chain.pem";
			disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
		} else {
			// PEM format
			StringBuilder sb = new StringBuilder(2000);

			appendPem(cert, sb);

			String pemCert = sb.toString();
			ret = new StringRepresentation(pemCert, MediaType.TEXT_PLAIN);
			extension = ".pem";
			disposition = new Disposition(Disposition.TYPE_ATTACHMENT);

		}

		String fileName;
		// A non-blank requested name, as passed by subclasses, takes precedence over the
		// alias-based name and keeps whatever extension it carries.
		if (StringUtils.isNotBlank(reqfileName)) {
			fileName = reqfileName;
		} else {
			// file name is constructed from alias by removing existing extension and adding given extension
			fileName = alias;
			// For alias "server.example" and format "pem_public_key", the last dot and everything
			// after it are removed, giving "server_public_key.pem"; an alias without a dot keeps
			// its full name.
			int dot = fileName.lastIndexOf('.');
			if (dot != -1) {
				fileName = fileName.substring(0, dot);
			}
			fileName = fileName + extension;
		}

		disposition.setFilename(fileName);
		ret.setDisposition(disposition);
		return ret;
	}

	private CMSSignedData createP7BChain(X509Certificate cert, Certificate[] chain) throws CMSException, IOException, CertificateEncodingException {
		// No signer is added, so the generated structure carries only certificates; when a chain
		// exists, only its entries are added and cert is not added separately.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

		if (chain != null) {
			for (Certificate cc : chain) {
				gen.addCertificate(new X509CertificateHolder(cc.getEncoded()));
			}
		} else {
			gen.addCertificate(new X509CertificateHolder(cert.getEncoded()));
		}

		// The second argument, false, leaves the empty content out of the encoded structure.
		CMSSignedData data = gen.generate(new CMSProcessableByteArray(new byte[0]), false);
		return data;
	}

	private void append(StringBuilder sb, Object... vals) {
		for (Object val : vals) {
			// Each value's toString is appended in order, so a label, a value and "\n" together
			// make one line.
			sb.append(val.toString());
		}
	}

	/**
	 * Appends certificate to a string builder
	 *
	 * @param cert
	 * @param sb
	 * @throws CertificateEncodingException
	 */
	private void appendPem(X509Certificate cert, StringBuilder sb) throws CertificateEncodingException {
		byte[] certData = cert.getEncoded();
		String certBase64 = Base64.encodeBytes(certData);

		sb.append("-----BEGIN CERTIFICATE-----\n");
		sb.append(certBase64);
		// The newline check avoids a blank line before the END marker when the Base64 encoder has
		// already ended its output with a line break.
		if (!certBase64.endsWith("\n")) {
			sb.append('\n');
		}
		sb.append("-----END CERTIFICATE-----\n");
	}

	private void appendPem(PublicKey key, StringBuilder sb) {
		byte[] keyData = key.getEncoded();
		String keyBase64 = Base64.encodeBytes(keyData);

		sb.append("-----BEGIN PUBLIC KEY-----\n");
		sb.append(keyBase64);
		if (!keyBase64.endsWith("\n")) {
			sb.append('\n');
		}
		sb.append("-----END PUBLIC KEY-----\n");
	}
}

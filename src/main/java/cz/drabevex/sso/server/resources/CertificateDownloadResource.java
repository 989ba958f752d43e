/*
 * Loads a configured PKCS12 keystore from the keys directory and returns the certificate of its
 * key entry as a downloadable attachment. The GET handler reads formId, keystore and format from
 * the query and passes them to extractCertificate. Subclasses can also call extractCertificate
 * directly with fixed values and a fixed file name. extractCertificate resolves the section and
 * password, picks the keystore file, loads it and hands the certificate to toRepresentation, which
 * encodes it and sets the attachment name. A failure anywhere in the try block ends in a 400
 * response with a fixed message.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.config.KeyStoreValidator;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Returns a certificate from a configured keystore. Input:
 * - formId - config section to read the keystore settings from
 * - keystore - key of the keystore in that section
 * - format - der (default), text, pem_public_key, anything else gives pem
 */
public class CertificateDownloadResource extends ServerResource {
  private static final Logger log = LoggerFactory.getLogger(CertificateDownloadResource.class);

  @Get
  public Representation getCert() {
    // Missing formId or keystore parameters become empty strings and a missing format defaults to
    // der. The null file name makes the download name derive from the keystore file.
    Form queryParams = getReference().getQueryAsForm();
    String sectionId = queryParams.getFirstValue("formId", "");
    String keystoreKey = queryParams.getFirstValue("keystore", "");
    String format = queryParams.getFirstValue("format", "der");

    return extractCertificate(sectionId, keystoreKey, format, null);
  }

  protected Representation extractCertificate(String sectionId, String keystoreKey,
          String format, String reqfileName) {
    KeyShieldServiceLocator serviceLocator = KeyShieldServiceLocator.getInstance();
    ConfigSection section = serviceLocator.getConfig().getSection(sectionId);
    // The password is read from the same section under the keystore key with Password appended, so
    // apiKeystore uses apiKeystorePassword. These lookups run before the try block, so their
    // failures are not turned into the 400 response.
    String keystoreName = section.get(keystoreKey);
    String keystorePass = section.get(keystoreKey + "Password");

    try {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      BasicFilePathProvider filePathProvider = (BasicFilePathProvider) serviceLocator.getApplication().getFilePathProvider();
      Path keysDir = Paths.get(filePathProvider.getPath("keys")).toAbsolutePath().normalize();
      Path keyDir = Paths.get(filePathProvider.getPath("keys/" + keystoreKey)).toAbsolutePath().normalize();
      // The check passes only when keys/<keystoreKey> normalizes to a direct child of the keys
      // directory. A key holding a separator, such as a/b, or one that climbs out with .., is
      // rejected as an invalid keystore.
      if (!keysDir.equals(keyDir.getParent())) {
        throw new Exception("invalid keystore " + keystoreKey);
      }
      String keystorePath;
      // Files are tried in order: keys/<keystoreKey>/<name>, then keys/saml/<name> for
      // samlspKeystore only, then keys/<name>. The last one is used without an existence check, so
      // a missing file fails when the stream opens and ends in the 400 response.
      if (new File(filePathProvider.getPath("keys/" + keystoreKey + "/" + keystoreName)).exists()) {
        keystorePath = filePathProvider.getPath("keys/" + keystoreKey + "/" + keystoreName);
      } else if (keystoreKey.equals("samlspKeystore")
              && new File(filePathProvider.getPath("keys/saml/" + keystoreName)).exists()) {
        keystorePath = filePathProvider.getPath("keys/saml/" + keystoreName);
      } else {
        keystorePath = filePathProvider.getPath("keys/" + keystoreName);
      }
      // Try-with-resources closes the stream even when load throws, for example on a wrong
      // password.
      try ( InputStream is = new FileInputStream(keystorePath)) {
        keyStore.load(is, keystorePass.toCharArray());
      }

      X509Certificate cert = null;
      cert = KeyStoreValidator.getKeyEntryCertificate(keyStore);
      // A null certificate from the key entry lookup is treated like any other failure, so the
      // caller gets the 400 response.
      if (cert == null) {
        throw new Exception("no certificate found");
      }

      Representation ret = toRepresentation(cert, format, keystoreName, reqfileName);
      return ret;
    } catch (Exception e) {
      log.error("Error finding certificate in keystore " + keystoreName + "! (" + e.getMessage() + ")", e);
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
      return new StringRepresentation("Error reading certificate!");
    }
  }

  /**
   * Format is matched case-insensitively. der, text and pem_public_key each have a branch, and any
   * other value, including an empty one, produces a PEM certificate. Every branch marks the
   * response as an attachment and picks an extension that is used only when no file name is
   * requested.
   */
  private Representation toRepresentation(X509Certificate cert, String format, String keystoreName, String reqfileName)
          throws CertificateEncodingException {
    Representation representation;
    Disposition disposition;
    String extension;
    if ("der".equalsIgnoreCase(format)) {
      representation = new ByteArrayRepresentation(cert.getEncoded(), MediaType.APPLICATION_OCTET_STREAM);
      disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
      extension = ".cer";
    } else if ("text".equalsIgnoreCase(format)) {
      // The text form lists the main certificate fields, then the PEM certificate, then the PEM
      // public key, separated by blank lines.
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
      representation = new StringRepresentation(pemCert, MediaType.TEXT_PLAIN);
      disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
      extension = ".txt";
    } else if ("pem_public_key".equalsIgnoreCase(format)) {
      StringBuilder sb = new StringBuilder(2000);
      appendPem(cert.getPublicKey(), sb);
      String pemCert = sb.toString();
      representation = new StringRepresentation(pemCert, MediaType.TEXT_PLAIN);
      disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
      extension = "_public_key.pem";
    } else {
      StringBuilder sb = new StringBuilder(2000);
      appendPem(cert, sb);
      String pemCert = sb.toString();
      representation = new StringRepresentation(pemCert, MediaType.TEXT_PLAIN);
      disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
      extension = ".pem";
    }

    String fileName;
    // A requested name is used verbatim whatever the format. Otherwise the last extension of the
    // keystore file name is replaced: server.p12 becomes server.txt with format text, or
    // server_public_key.pem with pem_public_key. A name without a dot just gets the extension
    // appended.
    if (StringUtils.isNotBlank(reqfileName)) {
      fileName = reqfileName;
    } else {
      fileName = keystoreName;
      int dot = fileName.lastIndexOf('.');
      if (dot != -1) {
        fileName = fileName.substring(0, dot);
      }

      fileName += extension;
    }
    disposition.setFilename(fileName);
    representation.setDisposition(disposition);
    return representation;
  }

  /**
   * Each value goes through toString, so dates, numbers and names appear in their default string
   * form; a null value would throw NullPointerException.
   */
  private void append(StringBuilder sb, Object... vals) {
    for (Object val : vals) {
      sb.append(val.toString());
    }
  }

  private void appendPem(X509Certificate cert, StringBuilder sb) throws CertificateEncodingException {
    byte[] certData = cert.getEncoded();
    String certBase64 = Base64.encodeBytes(certData);
    sb.append("-----BEGIN CERTIFICATE-----\n");
    sb.append(certBase64);
    // The newline is added only when the encoded text lacks one, so the END marker always starts
    // on its own line.
    if (!certBase64.endsWith("\n")) {
      sb.append('\n');
    }

    sb.append("-----END CERTIFICATE-----\n");
  }

  /**
   * Writes the encoded public key between PUBLIC KEY markers, with the same trailing newline rule
   * as the certificate form.
   */
  private void appendPem(PublicKey key, StringBuilder sb) throws CertificateEncodingException {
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

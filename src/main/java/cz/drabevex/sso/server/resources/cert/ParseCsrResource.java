/*
 * Accepts a CSR uploaded in the csrFile part of a multipart request and returns its contents as a
 * filled certificate form. Nothing is signed or stored.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.server.forms.CertificateForm;
import cz.drabevex.sso.server.resources.APIResourceBase;
import cz.drabevex.utils.FileuploadFields;
import cz.drabevex.utils.FileuploadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.spec.InvalidKeySpecException;

import org.apache.commons.fileupload.FileItem;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vrati data z nahraneho CSR jako formular
 */
public class ParseCsrResource extends APIResourceBase{

    private static final Logger log = LoggerFactory.getLogger(ParseCsrResource.class);
    private final static String CSR_FILE = "csrFile";

    @Post("multipart-form")
    public Representation parseCsr(Representation entity) throws ConfigValueFormatException, ConfigValueMissingException, AppException {
        // No form definition is given to the upload parser, and only the file part is read
        // afterwards.
        FileuploadFields data=FileuploadUtils.parse(null,entity);
        FileItem cerFile=data.getFile(CSR_FILE);
        try (InputStream csrInputStream = cerFile.getInputStream()) {
            // The parsed info always gets the literal alias csr, whatever file was uploaded.
            CertificateInfo certInfo=CertificateUtils.parseCSR("csr", csrInputStream);
            return formRepresentation(new CertificateForm(certInfo));
        } catch (IOException | InvalidKeySpecException e) {
            throw new ConfigValueFormatException("certificateFile", "Failed to read CSR!");
        }
    }
}

/*
 * Streams a keytab file as a download. Both GET and POST read formId and key from the query
 * string, empty when absent; keytab looks up the config section formId, takes the file name stored
 * under key, resolves it below files/kerberos/keytabs/keytab/ via the application's
 * FilePathProvider and returns it as an octet-stream attachment.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeytabDownloadResource extends ServerResource {
    private static final Logger log = LoggerFactory.getLogger(KeytabDownloadResource.class);
    
    @Get
    @Post
    public Representation getCert() {
        Form queryParams = getReference().getQueryAsForm();
        String sectionId = queryParams.getFirstValue("formId", "");
        String keytabKey = queryParams.getFirstValue("key", "");
        return keytab(sectionId, keytabKey, null);
    }

    /**
     * reqfileName, when not blank, replaces the stored name as the attachment's file name; getCert
     * always passes null, so there the stored name is used.
     */
    protected Representation keytab(String sectionId, String keytabKey, String reqfileName) {
        KeyShieldServiceLocator serviceLocator = KeyShieldServiceLocator.getInstance();
        ConfigSection section = serviceLocator.getConfig().getSection(sectionId);
        // The config value, not the request, supplies the file name used in the path.
        String keystoreName = section.get(keytabKey);
        
        try {
            FilePathProvider filePathProvider = serviceLocator.getApplication().getFilePathProvider();
            String keystorePath = filePathProvider.getPath("files/kerberos/keytabs/keytab/" + keystoreName);
            FileRepresentation ret = new FileRepresentation(new File(keystorePath), MediaType.APPLICATION_OCTET_STREAM);
            Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
            String fileName;
            if (StringUtils.isNotBlank(reqfileName)) {
                fileName = reqfileName;
            } else {
                fileName = keystoreName; 
            }
            disposition.setFilename(fileName);
            ret.setDisposition(disposition);
            return ret;
        } catch (Exception e) {
            log.error("Error finding certificate in keystore " + keystoreName + "! (" + e.getMessage() + ")", e);
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            return new StringRepresentation("Error reading certificate!");
        }
    }
}

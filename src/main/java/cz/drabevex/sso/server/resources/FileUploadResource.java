/*
 * Receives multipart uploads and stores each part named file under a fixed base directory. handle
 * first lets the base Restlet handle the call, parses the multipart body with commons-fileupload,
 * then for every file part builds a target path from the part's file name, rejects paths that
 * canonicalise outside the base directory, refuses to replace an existing file unless the query
 * has overwrite=true, and writes the part. The outcome is reported as a plain-text body: ok,
 * exists, or err with a reason.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploadResource extends Restlet {
    private static final Logger log = LoggerFactory.getLogger(FileUploadResource.class);
    /**
     * Directory that every upload must stay inside; it is created on the first upload if absent.
     */
    private String basePath;

    public FileUploadResource(String basePath) {
        this.basePath = basePath;
    }   
    
    @Post
    public Representation accept(Representation entity) throws Exception {
        return entity;
    }
  
    @Override
    public void handle(Request req, Response resp) {
        super.handle(req, resp);
        // Without a body the call is answered 400 with no entity; a body that is not
        // multipart/form-data gets no entity and keeps whatever status the base handling set.
        Representation entity = req.getEntity();
        Representation rep = null;
        if (entity != null) {
            if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // The size threshold determines up to which size a file is held in memory and where it is stored if it's bigger. 
                factory.setSizeThreshold(1000240);
                RestletFileUpload upload = new RestletFileUpload(factory);
                List<FileItem> items = null;
                try {
                    // A malformed multipart body ends the call with 400 before any file is
                    // touched.
                    items = upload.parseRequest(req);
                } catch (FileUploadException e) {
                    resp.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                    return;
                }

                // Process only the items of the "file" field
                Iterator<FileItem> it = items.iterator();
                while (it.hasNext()) {
                    FileItem fi = it.next();
                    // Parts with other field names are ignored. When several file parts arrive,
                    // each is processed and rep ends up holding the outcome of the last one, while
                    // any error status set earlier stays.
                    if (fi.getFieldName().equals("file")) {
                        log.debug("receiving " + fi.getFieldName());
                        Form form = req.getResourceRef().getQueryAsForm();
                        // Only overwrite=true, in any case, enables replacing; a missing parameter
                        // means false.
                        boolean overwrite = "true".equalsIgnoreCase(form.getFirstValue("overwrite"));
                        String fileName = FileUtils.stripWindowsPath(fi.getName());
                        File certPath = new File(basePath, "");
                        // A failed mkdirs is only logged and processing continues.
                        if (!certPath.exists() && !certPath.mkdirs()) {
                            log.error("error creating path: " + certPath.getAbsolutePath());
                        }  
                        File file = new File(basePath, fileName);
                        if (!isWithin(certPath, file)) {
                            log.error("invalid file name: " + fileName);
                            rep = new StringRepresentation("err,invalid file name", MediaType.TEXT_PLAIN);
                            resp.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                        } else if (!overwrite && file.exists()) {
                            log.debug("file " + file.getAbsolutePath() + " already exists! (no overwrite parameter specified)");
                            rep = new StringRepresentation("exists", MediaType.TEXT_PLAIN);
                        } else {
                            try {
                                log.debug("writing " + file.getAbsolutePath());
                                fi.write(file);
                                rep = new StringRepresentation("ok", MediaType.TEXT_PLAIN);
                            } catch (Exception e) {
                                log.error("error writing " + file.getAbsolutePath() + " " + e.getMessage(), e);
                                rep = new StringRepresentation("err," + e.getMessage(), MediaType.TEXT_PLAIN);
                                resp.setStatus(Status.SERVER_ERROR_INTERNAL);
                            }
                        }
                    }
                }
            }
        } else {
            resp.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        resp.setEntity(rep);
    }

    /**
     * Canonical paths resolve . and .. segments and symbolic links, so a name like ../x resolves
     * outside the base. The trailing separator stops a sibling with a shared prefix from matching:
     * with base /srv/up, the path /srv/upload/a does not start with /srv/up/ and is rejected. An
     * IOException while resolving counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String baseCanonical = base.getCanonicalPath();
            if (!baseCanonical.endsWith(File.separator)) {
                baseCanonical = baseCanonical + File.separator;
            }
            return file.getCanonicalPath().startsWith(baseCanonical);
        } catch (IOException e) {
            return false;
        }
    }
}

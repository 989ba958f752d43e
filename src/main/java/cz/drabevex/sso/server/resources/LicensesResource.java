/*
 * Accepts a multipart POST carrying a license file and installs it. It takes the first form field
 * named "fileToUpload", empties the license server's directory (or creates it), and writes the
 * upload there under its bare file name. It then restarts the application so the new license is
 * applied. On success the client gets a 302 to the about page. If no such field is present the
 * reply is a plain-text note, and a request without a body gets 400.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.license.LicenseServer;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.utils.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts an uploaded license file, replaces the current licenses with it and restarts the application.
 *
 */
public class LicensesResource extends ServerResource {

	private static final Logger log = LoggerFactory.getLogger( LicensesResource.class );

	@Post
	public Representation accept( Representation entity ) throws Exception {
		Representation rep = null;
		if ( entity != null ) {
			if ( MediaType.MULTIPART_FORM_DATA.equals( entity.getMediaType(), true ) ) {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// uploads up to this size (in bytes) are kept in memory
				factory.setSizeThreshold( 1000240 );
				RestletFileUpload upload = new RestletFileUpload( factory );
				// Both services come from the locator before the request is parsed; the
				// application reference is used only for the restart below.
				LicenseServer licenseServer = KeyShieldServiceLocator.getInstance().getLicenseServer();
				KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();

				List<FileItem> items = upload.parseRequest( getRequest() );
				boolean found = false;
				// Because found is part of the loop condition, iteration stops at the first
				// "fileToUpload" field and any later field with that name is ignored.
				for ( Iterator<FileItem> it = items.iterator(); it.hasNext() && !found; ) {
					FileItem fi = it.next();
					if ( "fileToUpload".equals( fi.getFieldName() ) ) {
						found = true;
						File licenseDir = new File( licenseServer.getPath() );
						// Existing entries are deleted first so the directory holds only the new
						// upload; a failed delete is only logged and does not stop the write.
						if ( licenseDir.exists() ) {
							removeFiles( licenseDir );
						} else {
							FileUtils.tryMkdirs( licenseDir );
						}
						String filePath = fi.getName();
						// client may send a full path - keep only the file name
						filePath = stripPath( filePath );
						final File file = new File( licenseServer.getPath(), filePath );
						fi.write( file );
					}
				}
				if ( found ) {
					// Status and Location are set before the restart is triggered, and the restart
					// runs inside this request.
					setStatus( Status.REDIRECTION_FOUND );
					setLocationRef( "../static/about.page" );
					log.info( "license: restarting " + AppInfo.getDisplayName() + " to apply new license...." );
					server.restart();
					rep = new StringRepresentation( "" );
				} else {
					rep = new StringRepresentation( "no file uploaded", MediaType.TEXT_PLAIN );
				}
			}
		} else {
			setStatus( Status.CLIENT_ERROR_BAD_REQUEST );
		}
		return rep;
	}

	/**
	 * Cuts at whichever separator comes last, so "C:\lic\a.lic" becomes "a.lic" and "dir/b.lic"
	 * becomes "b.lic"; a name without a separator is returned unchanged.
	 */
	private String stripPath( String filePath ) {
		int slash = Math.max( filePath.lastIndexOf( '\\' ), filePath.lastIndexOf( '/' ) );
		if ( slash != -1 ) {
			return filePath.substring( slash + 1 );
		}
		return filePath;
	}

	private void removeFiles( final File dir ) {
		// listFiles returns null when the path is not a readable directory, in which case nothing
		// is removed; only direct entries are visited, so a non-empty subdirectory fails to delete
		// and stays.
		File[] licenses = dir.listFiles();
		if ( licenses != null ) {
			for ( File lic : licenses ) {
				if ( !lic.delete() ) {
					if ( log.isDebugEnabled() ) {
						log.debug( "failed to delete '" + lic.getAbsolutePath() + "'!" );
					}
				}
			}
		}
	}
}

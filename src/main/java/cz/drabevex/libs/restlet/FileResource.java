/*
 * Restlet that answers GET and HEAD with the file at a fixed path, sent as an attachment with a
 * fixed download name and media type. Other methods get 405, and a missing path or a directory
 * gets 404.
 */
package cz.drabevex.libs.restlet;

import java.io.File;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;

/**
 * Serves one file as a download under the given name.
 */
public class FileResource extends Restlet {

	private final String filePath;

	private final String downloadName;

	private final MediaType mediaType;

	public FileResource(String filePath, String downloadName, MediaType mediaType) {
		this.filePath = filePath;
		this.downloadName = downloadName;
		this.mediaType = mediaType;
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		if (!Method.GET.equals(request.getMethod()) && !Method.HEAD.equals(request.getMethod())) {
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}
		// The file is checked on every request, so it may appear or vanish while the application
		// runs.
		File file = new File(filePath);
		if (!file.isFile()) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		FileRepresentation rep = new FileRepresentation(file, mediaType);
		Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
		// The name goes into the Content-Disposition header, so the client saves the file as
		// downloadName rather than under the file's own name.
		disposition.setFilename(downloadName);
		rep.setDisposition(disposition);
		response.setEntity(rep);
		response.setStatus(Status.SUCCESS_OK);
	}
}

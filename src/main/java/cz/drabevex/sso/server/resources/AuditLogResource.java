/*
 * Reads the audit log file for the current date through LogReader. A LogFilter, set up with the
 * request's offset, page size and keywords, adds the requested page of matching AuditLogLine
 * objects to a list and counts all matches. That one list then becomes either a JSON page with the
 * total for paging, or a CSV attachment.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.logging.AuditLogLineParser;
import cz.drabevex.logging.LogFilter;
import cz.drabevex.logging.LogReader;
import cz.drabevex.logging.audit.AuditLogLine;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LogService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Serves today's audit log as JSON pages or as a CSV download, like LogBrowseResource: "filter"
 * holds keywords every line must contain, "from" and "size" page the matching lines.
 */
public class AuditLogResource extends ServerResource {

	private final LogService auditLogService = KeyShieldServiceLocator.getInstance().getAuditLogService();

	@Get
	public Representation getAuditLines() {
		Form queryParams = getReference().getQueryAsForm();
		String filter = queryParams.getFirstValue( "filter", "" );
		boolean download = Boolean.parseBoolean( queryParams.getFirstValue( "download", "false" ) );
		// The page size defaults to the service's display line count. A non-numeric "size" or
		// "from" makes Integer.parseInt throw NumberFormatException.
		int size = Integer.parseInt( queryParams.getFirstValue( "size", Integer.toString( auditLogService.getDisplayLines() ) ) );
		int offset = Integer.parseInt( queryParams.getFirstValue( "from", "0" ) );

		Collection<AuditLogLine> lines = new ArrayList<AuditLogLine>();
		// One Calendar serves both the file path and the download name, so both refer to the same
		// day.
		Calendar cal = Calendar.getInstance();
		LogFilter<AuditLogLine> logFilter = new LogFilter<AuditLogLine>( offset, size, filter, new AuditLogLineParser(), lines );
		new LogReader().read( auditLogService.getLogFilePath( cal ), logFilter );

		Representation ret;
		if ( !download ) {
			Map<String, Object> result = new TreeMap<String, Object>();
			// An empty Messages fills "msg", so this answer has the same shape as the admin JSON
			// answers.
			result.put( "msg", new Messages() );
			result.put( "data", lines );
			result.put( "size", lines.size() );
			result.put( "totalRecords", logFilter.getTotalLines() );
			ret = new JacksonRepresentation<Map<String, Object>>( result );
		} else {
			// The CSV body is written when Restlet streams the response, from the lines already
			// collected; the file is not read again.
			ret = new OutputRepresentation( MediaType.TEXT_CSV ) {

				@Override
				public void write( OutputStream out ) throws IOException {
					for ( AuditLogLine line : lines ) {
						line.write( out );
					}
				}
			};
			Disposition disposition = new Disposition( Disposition.TYPE_ATTACHMENT );
			String fileName = auditLogService.getLogFilename( cal );
			// A ".zip" suffix is cut from the download name, e.g. "x.csv.zip" becomes "x.csv".
			if ( fileName.endsWith( ".zip" ) ) {
				fileName = fileName.substring( 0, fileName.length() - 4 );
			}
			disposition.setFilename( fileName );
			ret.setDisposition( disposition );
		}
		return ret;
	}
}

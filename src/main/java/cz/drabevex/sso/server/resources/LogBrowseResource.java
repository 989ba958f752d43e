/*
 * Serves one page of the current log file. The "filter", "from" and "size" query parameters (size
 * defaults to the service's display line count) configure a LogFilter. LogReader streams the file
 * chosen by today's date through it, and the accepted lines land in a shared list. With
 * download=false the lines go out as JSON with their count and the filter's total line count.
 * Otherwise they are streamed as a plain-text attachment.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.logging.AppLogLineParser;
import cz.drabevex.logging.LogFilter;
import cz.drabevex.logging.LogLine;
import cz.drabevex.logging.LogReader;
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
 * serves log file data either as download or as json data based on download
 * attribute. filter attribute is used for text filtering logs
 *
 */
public class LogBrowseResource extends ServerResource {

	/**
	 * Resolved once per resource instance from the locator singleton when the resource is
	 * constructed.
	 */
	private final LogService loggingService = KeyShieldServiceLocator.getInstance().getLogService();

	@Get
	public Representation getLogLines() {
		Form queryParams = getReference().getQueryAsForm();
		final String filter = queryParams.getFirstValue( "filter", "" );
		boolean download = Boolean.parseBoolean( queryParams.getFirstValue( "download", "false" ) );
		// Integer.parseInt throws NumberFormatException on a non-numeric size or from value;
		// nothing here catches it.
		int size = Integer.parseInt( queryParams.getFirstValue( "size", Integer.toString( loggingService.getDisplayLines() ) ) );
		int offset = Integer.parseInt( queryParams.getFirstValue( "from", "0" ) );

		Collection<LogLine> lines = new ArrayList<LogLine>();
		Calendar cal = Calendar.getInstance();
		LogReader logReader = new LogReader();
		// The filter receives the same list that is later serialized or streamed, and offset and
		// size select the window of matching lines.
		LogFilter<LogLine> logFilter = new LogFilter<LogLine>( offset, size, filter, new AppLogLineParser(), lines );
		logReader.read( loggingService.getLogFilePath( cal ), logFilter );

		// Read only after read() has finished the pass over the file, and reported as
		// totalRecords; the "size" key holds just the number of lines in this page.
		long totalLines = logFilter.getTotalLines();

		Representation ret;

		if ( !download ) {
			// A TreeMap makes the JSON keys come out in sorted order.
			Map<String, Object> result = new TreeMap<String, Object>();

			result.put( "msg", new Messages() );
			result.put( "data", lines );
			result.put( "size", lines.size() );
			result.put( "totalRecords", totalLines );
			ret = new JacksonRepresentation( result );

		} else {
			// download page
			ret = new OutputRepresentation( MediaType.TEXT_PLAIN ) {

				@Override
				public void write( OutputStream out ) throws IOException {
					for ( LogLine line : lines ) {
						line.write( out );
					}
				}
			};
			final Disposition disposition = new Disposition( Disposition.TYPE_ATTACHMENT );
			String fileName = loggingService.getLogFilename( cal );
			// A trailing ".zip" is dropped because the body is plain text, e.g. "app.log.zip"
			// becomes the attachment name "app.log".
			if ( fileName.endsWith( ".zip" ) ) {
				fileName = fileName.substring( 0, fileName.length() - 4 );
			}
			disposition.setFilename( fileName );
			ret.setDisposition( disposition );
		}
		return ret;
	}
}

/*
 * Shows the tail of the current log file. Every line that passes the text filter is read into a
 * CircularBuffer whose capacity is the requested size; the warning text implies only the last size
 * lines remain. For the on-screen view an ExceptionFilter is added as well, and the result is
 * returned as JSON. A download returns the same lines as a plain-text attachment named after the
 * log file, with any ".zip" suffix removed.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.logging.AppLogLineParser;
import cz.drabevex.logging.CircularBuffer;
import cz.drabevex.logging.ExceptionFilter;
import cz.drabevex.logging.LogFilter;
import cz.drabevex.logging.LogLine;
import cz.drabevex.logging.LogReader;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LogService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogViewResource extends ServerResource {

	private static final Logger log = LoggerFactory.getLogger( LogViewResource.class );

	private final LogService logService = KeyShieldServiceLocator.getInstance().getLogService();

	@Get
	public Representation getLogLines() {
		Form queryParams = getReference().getQueryAsForm();
		String filter = queryParams.getFirstValue( "filter", "" );
		boolean download = Boolean.parseBoolean( queryParams.getFirstValue( "download", "false" ) );
		// The size value serves both as the buffer capacity and as the truncation threshold below;
		// a non-numeric value makes parseInt throw.
		int size = Integer.parseInt( queryParams.getFirstValue( "size", Integer.toString( logService.getDisplayLines() ) ) );

		List<LogLine> lines = new CircularBuffer<LogLine>( size );
		Calendar cal = Calendar.getInstance();
		LogReader logReader = new LogReader();

		// offset = 0, size = -1 => returns all lines
		LogFilter<LogLine> logFilter = new LogFilter<LogLine>( 0, -1, filter, new AppLogLineParser(), lines );

		boolean refresh = false;
		if ( !download )
			logFilter.addLineFilter( new ExceptionFilter( 8, "cz." ) );
		String filePath = logService.getLogFilePath( cal );
		String fileName = logService.getLogFilename( cal );
		// Both path and name come from the same Calendar instant, so the file that is read and the
		// name it is downloaded under refer to the same day.
		logReader.read( filePath, logFilter );

		// A full buffer is taken as the sign that lines were dropped. For example, with size 500
		// and 500 or more matching lines the warning line is appended; a file with exactly 500
		// matches also triggers it.
		if ( lines.size() == size ) {
			lines.add( new LogLine( "WARN", "log too long => showing last " + size + " lines" ) );
		}
		Representation ret;

		if ( !download ) { // tab page
			Map<String, Object> result = new TreeMap<String, Object>();

			result.put( "msg", new Messages() );
			result.put( "data", lines );
			result.put( "size", lines.size() );
			// totalRecords reports the requested size, not the number of lines that were read.
			result.put( "totalRecords", size );
			if ( refresh )
				result.put( "refresh", Boolean.TRUE );

			ret = new JacksonRepresentation( result );
		} else { // download page

			final List<LogLine> lnarray = lines;
			ret = new OutputRepresentation( MediaType.TEXT_PLAIN ) {

				@Override
				public void write( OutputStream out ) throws IOException {
					for ( LogLine line : lnarray ) {
						line.write( out );
					}
				}
			};
			final Disposition disposition = new Disposition( Disposition.TYPE_ATTACHMENT );
			// The ".zip" suffix is removed as in the browse resource, e.g. "app.log.zip" becomes
			// "app.log".
			if ( fileName.endsWith( ".zip" ) ) {
				fileName = fileName.substring( 0, fileName.length() - 4 );
			}
			disposition.setFilename( fileName );
			ret.setDisposition( disposition );
		}
		return ret;
	}
}

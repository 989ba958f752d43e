/*
 * Splits an application log line on spaces, keeping [bracketed] text together, and wraps the
 * tokens in a LogLine.
 */
package cz.drabevex.logging;

import java.nio.CharBuffer;

public class AppLogLineParser implements LogLineParser<LogLine> {
	
	private final CSVTokenizer tokenizer = new CSVTokenizer(' ','[',']',1000);

	@Override
	public LogLine parse(CharBuffer line) {		
		tokenizer.parse(line);
        return new LogLine(tokenizer);
	}
}

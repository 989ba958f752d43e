/*
 * Splits an audit log line on commas, keeping double-quoted text together, and builds an
 * AuditLogLine from the reused tokenizer.
 */
package cz.drabevex.logging;

import cz.drabevex.logging.audit.AuditLogLine;

import java.nio.CharBuffer;

public class AuditLogLineParser implements LogLineParser<AuditLogLine> {

	private final CSVTokenizer tokenizer = new CSVTokenizer(',','"','"',1000);
	
	@Override
	public AuditLogLine parse(CharBuffer line) {
		tokenizer.parse(line);
        return new AuditLogLine(tokenizer);
	}
	
}

/*
 * Accepts an audit line only if matchesExample holds for the stored example; the no-argument
 * constructor uses a freshly constructed AuditLogLine.
 */
package cz.drabevex.logging;

import cz.drabevex.logging.audit.AuditLogLine;

public class AuditLogFilter implements LogLineFilter<AuditLogLine> {

	private final AuditLogLine example;
	
	public AuditLogFilter() {
		example = new AuditLogLine();		
	}
	
	public AuditLogFilter(final AuditLogLine example) {
		this.example = example;
	}
	
	@Override
	public boolean accept(AuditLogLine logLine) {
		return logLine.matchesExample(example);
	}

}

/*
 * Logback pattern converter that takes the event's first argument as the audit record and lets a
 * subclass render it with the event's level.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import cz.drabevex.logging.audit.AuditRecord;
import cz.drabevex.sso.ex.AppRuntimeException;

/**
 * Base logback converter for transforming audit records into string.
 * 
 */
public abstract class AuditRecordConverter extends ClassicConverter {

	@Override
	public String convert(ILoggingEvent event) {		
		// A first argument of another type fails this cast, and a null one reaches the exception
		// below.
		final AuditRecord rec = (AuditRecord) event.getArgumentArray()[0];
		if (rec != null) {
			return convert(rec, event.getLevel());
		} else {
			throw new AppRuntimeException("AuditLog event received without record argument!");
		}
	}

	protected abstract String convert(AuditRecord rec, Level level);
}

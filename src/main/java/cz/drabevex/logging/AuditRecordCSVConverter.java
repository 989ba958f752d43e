/*
 * Renders an audit record's CSV form, using the event level, for a logback pattern.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Level;

import cz.drabevex.logging.audit.AuditRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logback converter for rendering an {@link AuditRecord} to a CSV line.
 * 
 */
public class AuditRecordCSVConverter extends AuditRecordConverter {

	private static Logger	log	= LoggerFactory.getLogger(AuditRecordCSVConverter.class);

	@Override
	protected String convert(AuditRecord rec, Level level) {
		try {
			return rec.toCSV(level);
		} catch (Exception e) {
			if (log.isDebugEnabled()) log.debug("error formating CSV audit record!", e);
			return "";
		}
	}
}

/*
 * Renders an audit record as CEF text for a logback pattern, logging the result at debug level.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Level;

import cz.drabevex.logging.audit.AuditRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logback converter for rendering an {@link AuditRecord} according to CEF specification.
 * 
 */
public class AuditRecordCEFConverter extends AuditRecordConverter {

	private static Logger	log	= LoggerFactory.getLogger(AuditRecordCEFConverter.class);

	@Override
	protected String convert(AuditRecord rec, Level level) {
		try {
			final String ret = rec.toCEF(level);
			if (log.isDebugEnabled()) log.debug("formatted CEF: {}", ret);
			return ret;
		} catch (Exception e) {
			if (log.isDebugEnabled()) log.debug("error formating CEF audit record!", e);
			return "";
		}
	}
}

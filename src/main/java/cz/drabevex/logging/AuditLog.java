/*
 * Writes each audit record at info level to the "audit" logger, with its CSV text as the message
 * and the record as the sole argument that AuditRecordConverter reads. The important-logging
 * context is set only for this call and is reset even if logging throws.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Level;

import cz.drabevex.logging.audit.AuditRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for inserting audit records into auditing logs.
 * 
 */
public final class AuditLog {

	public static final Logger	logger	= LoggerFactory.getLogger("audit");
    
    public static void log(AuditRecord rec) {
    	try {
    		Logging.setImportantLoggingContext();
	    	logger.info(rec.toCSV(Level.INFO), rec);
    	} finally {
    		Logging.resetImportantLoggingContext();
    	}
    }                    
    
    private AuditLog() {
    	
    }    
}

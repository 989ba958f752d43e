/*
 * Names the two output forms, CSV and CEF, matching toCSV and toCEF.
 */
package cz.drabevex.logging.audit;

public enum AuditLogFormat {

    CSV,

    CEF

}

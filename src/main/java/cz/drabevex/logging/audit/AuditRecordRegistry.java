/*
 * Maps facility identifiers to audit record classes, and turns a tokenized CSV line into the
 * matching record by calling that class's static parse(CSVTokenizer) method through reflection.
 * The constructor fills the map, and parse only reads it.
 */
package cz.drabevex.logging.audit;

import cz.drabevex.logging.CSVTokenizer;
import cz.drabevex.sso.ex.AppRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AuditRecordRegistry {

    /**
     * Keyed by each record class's FACILITY constant; if two classes shared a value, the later put
     * would replace the earlier class.
     */
    private final Map<String, Class<? extends AuditRecord>> reg = new HashMap<String, Class<? extends AuditRecord>>();

    public AuditRecordRegistry() {
        super();
        reg.put(TokenAuditRecord.FACILITY, TokenAuditRecord.class);
        reg.put(CertAuditRecord.FACILITY, CertAuditRecord.class);
        reg.put(AuthAuditRecord.FACILITY, AuthAuditRecord.class);
        reg.put(JwtAuthAuditRecord.FACILITY, JwtAuthAuditRecord.class);
        reg.put(SamlAuthAuditRecord.FACILITY, SamlAuthAuditRecord.class);
        reg.put(APIAuditRecord.FACILITY, APIAuditRecord.class);
    }

    public AuditRecord parse(String recId, CSVTokenizer tok) {
        Class<? extends AuditRecord> recClass = reg.get(recId);
        if (recClass == null) {
            // An unknown facility yields null instead of an exception, so callers must check the
            // result.
            return null;
        }
        try {
            Method parseMethod = recClass.getMethod("parse", CSVTokenizer.class);
            // Invoking with a null target works only because parse is static; the same tokenizer
            // is handed on, so the record's parse consumes the remaining tokens.
            return (AuditRecord) parseMethod.invoke(null, tok);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Covers reflection failures and exceptions thrown inside the record's own parse,
            // reporting the unconsumed input for diagnosis.
            throw new AppRuntimeException("Failed to parse audit log record with facility '" + recId + "'! (remaining input: " + tok.rest() + ")");
        }
    }
}

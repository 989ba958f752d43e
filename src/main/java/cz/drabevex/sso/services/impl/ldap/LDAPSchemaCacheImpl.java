/*
 * Decides how values of a named attribute are handled. It looks up the attribute's schema over a
 * connection and maps the syntax OID to a value syntax. getSchema fetches the server schema once
 * per instance, on the first cache miss, and caches each per-name lookup. getSyntax uses that
 * lookup to choose the certificate syntax for userCertificate, the string syntax when the OID is
 * in a fixed set, and the binary default otherwise. Neither cache is ever cleared, so both last as
 * long as the instance.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSchema;

import cz.drabevex.libs.ldap.LDAPSchemaCache;
import cz.drabevex.libs.ldap.LDAPSyntaxString;
import cz.drabevex.libs.ldap.LDAPValueSyntax;
import cz.drabevex.libs.ldap.syntax.StringValueSyntax;
import cz.drabevex.libs.ldap.syntax.X509CertificateSyntax;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LDAPSchemaCacheImpl implements LDAPSchemaCache {

    /**
     * Fallback returned by getSyntax when no rule matches or the lookup throws.
     */
    public static final LDAPValueSyntax DEFAULT_SYNTAX = new BinaryValueSyntax();
    public static final LDAPValueSyntax STRING_SYNTAX = new StringValueSyntax();
    public static final LDAPValueSyntax CERT_SYNTAX = new X509CertificateSyntax();

    /**
     * Server schema, fetched lazily by getSchema and kept for all later lookups.
     */
    private LDAPSchema schema = null;

    /**
     * Per-name cache. A name that is missing from the schema is stored with a null value. Because
     * a null hit looks like a miss, that name is looked up again in the held schema on every call.
     */
    private final Map<String, LDAPAttributeSchema> schemaByName = new TreeMap<>();
    /**
     * OIDs compared with the attribute's syntax type, or with the attribute's own ID when it has
     * no syntax string.
     */
    private Set<String> humanReadableOIDs = new TreeSet<>();

    public LDAPSchemaCacheImpl() {
        // attribute and syntax OIDs whose values are handled as strings
        humanReadableOIDs.add("2.5.4.3");
        humanReadableOIDs.add("2.5.4.4");
        humanReadableOIDs.add("1.2.840.113556.1.4.905");
        humanReadableOIDs.add("1.2.840.113556.1.4.1362");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.26");
        humanReadableOIDs.add("2.5.5.1");
        humanReadableOIDs.add("2.5.5.3");
        humanReadableOIDs.add("2.5.5.4");
        humanReadableOIDs.add("2.5.5.5");
        humanReadableOIDs.add("2.5.5.7");
        humanReadableOIDs.add("2.5.5.12");
        humanReadableOIDs.add("2.5.5.13");
        humanReadableOIDs.add("2.5.5.14");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.2");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.3");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.6");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.7");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.11");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.12");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.13");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.14");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.15");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.16");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.17");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.18");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.19");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.20");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.21");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.22");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.24");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.25");
        // This OID is also added above; the set keeps it only once.
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.26");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.27");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.54");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.56");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.57");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.29");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.30");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.31");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.32");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.33");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.55");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.34");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.35");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.36");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.37");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.38");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.39");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.41");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.42");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.43");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.44");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.58");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.45");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.46");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.47");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.48");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.50");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.51");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.52");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.53");
        humanReadableOIDs.add("2.16.840.1.113719.1.1.5.1.6");
        humanReadableOIDs.add("2.16.840.1.113719.1.1.5.1.17");
    }

    @Override
    public LDAPAttributeSchema getSchema(LDAPConnection conn, String attributeName) throws LDAPException {
        LDAPAttributeSchema attrSchema = schemaByName.get(attributeName);
        if (attrSchema == null) {
            // An exception from fetchSchema leaves schema null, so the next miss retries the
            // fetch.
            if (schema == null) {
                schema = conn.fetchSchema(conn.getSchemaDN());
            }

            attrSchema = schema.getAttributeSchema(attributeName);
            schemaByName.put(attributeName, attrSchema);
        }
        return attrSchema;
    }

    @Override
    public LDAPValueSyntax getSyntax(LDAPConnection conn, String attributeName) {
        try {
            LDAPAttributeSchema attrSchema = getSchema(conn, attributeName);
            if (attrSchema != null) {
                String oid;
                String syntax = attrSchema.getSyntaxString();
                if (syntax != null) {
                    // The OID is the type parsed from the syntax string. An attribute without a
                    // syntax string uses its own OID instead.
                    oid = new LDAPSyntaxString(attrSchema.getSyntaxString()).getType();
                } else {
                    oid = attrSchema.getID();
                }
                // This check comes before the OID set, so userCertificate gets the certificate
                // syntax whatever its OID. It is reached only when the schema knows the attribute;
                // otherwise the default is returned.
                if ("userCertificate".equals(attributeName)) {
                    return CERT_SYNTAX;
                }
                if (humanReadableOIDs.contains(oid)) {
                    return STRING_SYNTAX;
                }
            }
        } catch (LDAPException e) {
        }
        // Reached for attributes missing from the schema, for OIDs outside the set, and for any
        // LDAPException, which is caught above. Example: an attribute whose syntax type is in the
        // set returns STRING_SYNTAX, and one absent from the schema returns DEFAULT_SYNTAX.
        return DEFAULT_SYNTAX;
    }
}

package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Attribute definitions of a server schema, read once through the given connection.
 */
public interface LDAPSchemaCache {

	LDAPAttributeSchema getSchema(LDAPConnection conn, String attributeName) throws LDAPException;

	LDAPValueSyntax getSyntax(LDAPConnection conn, String attributeName);
}

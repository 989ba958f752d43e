/*
 * Empty type returned by the password-info resolvers; it has no fields or behaviour.
 */
package cz.drabevex.sso.services.impl.ldap.passwrod;

public class PasswordInfo {
}

/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package cz.drabevex.sso.services;

public class CertExtractor {

}

/*
 * Checked exception that adds no fields or messages beyond Exception's own.
 */
package cz.drabevex.apacheds;

public class SchemaNotInitializedException extends Exception {

    private static final long serialVersionUID = -2805826181171560999L;

}

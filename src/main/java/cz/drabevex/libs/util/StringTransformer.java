package cz.drabevex.libs.util;

/**
 * Turns one string into another, e.g. a resource key into its text.
 */
public interface StringTransformer {

    StringTransformer IDENTITY = s -> s;

    String transform(String s);
}

package cz.drabevex.libs.app;

/**
 * Resolves a path relative to the program's base directory.
 */
public interface FilePathProvider {

    String getPath(String relativePath);
}

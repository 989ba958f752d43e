package cz.drabevex.libs.app;

import java.io.File;

/**
 * Paths relative to a base directory; a leading separator of the relative path is ignored and a
 * trailing one is kept.
 */
public class BasicFilePathProvider implements FilePathProvider {

    private final String basePath;

    public BasicFilePathProvider(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public String getPath(String relativePath) {
        String rel = relativePath;
        while (rel.startsWith("/") || rel.startsWith("\\")) {
            rel = rel.substring(1);
        }
        if (rel.isEmpty()) {
            return basePath;
        }
        return basePath + File.separator + rel;
    }
}

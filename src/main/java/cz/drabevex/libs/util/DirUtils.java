package cz.drabevex.libs.util;

import java.io.File;

public class DirUtils {

    private DirUtils() {
    }

    /**
     * Newest modification time of the directory and everything under it; 0 when it does not
     * exist.
     */
    public static long findLastChangeInDir(File dir) {
        long last = dir.lastModified();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                last = Math.max(last, f.isDirectory() ? findLastChangeInDir(f) : f.lastModified());
            }
        }
        return last;
    }
}

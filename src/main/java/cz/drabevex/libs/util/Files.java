package cz.drabevex.libs.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * A number kept as decimal text in a file.
 */
public class Files {

    private Files() {
    }

    /**
     * @return the number in the file, or the default when the file does not exist
     * @throws IOException when the file cannot be read or holds no number
     */
    public static BigInteger load(String fileName, BigInteger defaultValue) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            return defaultValue;
        }
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
        try {
            return new BigInteger(text);
        } catch (NumberFormatException e) {
            throw new IOException("invalid number in '" + fileName + "'", e);
        }
    }

    public static void save(String fileName, BigInteger value) throws IOException {
        java.nio.file.Files.write(new File(fileName).toPath(), value.toString().getBytes(StandardCharsets.US_ASCII));
    }
}

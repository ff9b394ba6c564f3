package oracle.pgx.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helpers that make fresh, uniquely named things.
 */
public final class RandomUtils {

    private RandomUtils() {
    }

    /**
     * Creates a new directory with a unique name starting with the prefix inside the base directory,
     * creating the base directory first if needed.
     */
    public static File createTmpDir(String baseDir, String prefix) throws IOException {
        Path base = Files.createDirectories(Paths.get(baseDir));
        return Files.createTempDirectory(base, prefix).toFile();
    }
}

package oracle.pgx.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

/**
 * Access to the files graphs, tables and models are read from and written to: local paths or
 * {@code file:} URIs.
 */
public final class VirtualFileManager {

    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    private VirtualFileManager() {
    }

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(toPath(path));
    }

    /**
     * Opens the file for writing, creating missing folders. An existing file is replaced only with
     * overwrite; otherwise a FileAlreadyExistsException is thrown.
     */
    public OutputStream getOutputStream(String path, boolean overwrite) throws IOException {
        Path file = toPath(path).toAbsolutePath();
        Files.createDirectories(file.getParent());
        return overwrite ? Files.newOutputStream(file)
                : Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    public boolean exists(String path) {
        return Files.exists(toPath(path));
    }

    /**
     * The size and modification time of the file as "size@nanos", "missing" if there is no file;
     * writing the file changes it.
     */
    public String getVersion(String path) throws IOException {
        Path file = toPath(path);
        if (!Files.exists(file)) {
            return "missing";
        }
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        return attributes.size() + "@" + attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS);
    }

    private static Path toPath(String path) {
        return path.startsWith("file:") ? Paths.get(URI.create(path)) : Paths.get(path);
    }
}

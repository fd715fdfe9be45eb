/*
 * Wraps one file and reads or writes its whole contents as a UTF-8 string, with no partial reads
 * or appends.
 */
package co.renrerel.home.helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes one whole text file in UTF-8.
 */
public class TextFileStore {
    private final File file;

    public TextFileStore(File file) {
        this.file = file;
    }

    /**
     * Returns null when the file does not exist yet.
     */
    public String read() throws IOException {
        if (!file.exists()) return null;
        // All bytes are read at once, so the whole file is held in memory.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void write(String contents) throws IOException {
        // Files.write with no options creates a missing file and truncates an existing one, so the
        // old contents are fully replaced.
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * A log model over one file that a subclass first rewrites into a modified copy. The copy, not the
 * original, is then read, sized, named and listed.
 */
package com.lanmeno.log.parser.support;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public abstract class SingleModifiableFileLogModel extends SingleFileLogModel {

    private final Path modifiedFile;
    protected final String MODIFIED_FILE_SUFFIX = ".xlog";

    public SingleModifiableFileLogModel(String id, Path unmodifiedFile) {
        super(id, unmodifiedFile);
        // Runs during construction, so modifyFile executes before any subclass constructor body; a
        // null result marks the model as failed.
        this.modifiedFile = modifyFileIfNeeded(unmodifiedFile);
    }

    protected abstract Path modifyFile(Path unmodifiedFile);

    public boolean hasFailed() {
        return modifiedFile == null;
    }

    // Files that already carry the modified suffix are used as they are
    private Path modifyFileIfNeeded(Path unmodifiedFile) {
        if (unmodifiedFile.toString().endsWith(MODIFIED_FILE_SUFFIX)) {
            return unmodifiedFile;
        }
        return modifyFile(unmodifiedFile);
    }

    @Override
    protected long calculateLogSize() throws IOException {
        // Files.size throws NullPointerException when hasFailed is true.
        return Files.size(modifiedFile);
    }

    @Override
    protected String calculateLogName() {
        return modifiedFile.getFileName().toString();
    }

    @Override
    public InputStream newInputStream() throws IOException {
        return Files.newInputStream(modifiedFile);
    }

    @Override
    public List<Path> getPaths() {
        return Collections.singletonList(modifiedFile);
    }

    protected static final class FileUtils {
        public static PrintWriter getWriter(Path file) {
            try {
                // Auto-flush is on, so each println reaches the file; an IOException on opening is
                // rethrown unchecked with only the file name in its message.
                return new PrintWriter(new FileWriter(file.toFile()), true);
            } catch (IOException e) {
                throw new RuntimeException(String.format("Writing to file '%s' failed", file.getFileName()));
            }
        }
    }

}

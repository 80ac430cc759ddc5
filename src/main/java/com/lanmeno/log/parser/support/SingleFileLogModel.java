/*
 * Backs a log model with one file: its name is the file name, its size the file's byte count, and
 * each input stream a new read of that path.
 */
package com.lanmeno.log.parser.support;

import com.lanmeno.log.model.api.LogModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * The model of a log read from one file.
 */
public class SingleFileLogModel extends LogModel {

    private final Path file;

    public SingleFileLogModel(String id, Path file) {
        super(id);
        this.file = file;
    }

    @Override
    protected String calculateLogName() {
        return file.getFileName().toString();
    }

    @Override
    protected long calculateLogSize() throws IOException {
        // Bytes, while the parse loop counts characters, so progress runs low under multi-byte
        // encodings until capped and set to 1.0.
        return Files.size(file);
    }

    @Override
    public InputStream newInputStream() throws IOException {
        return Files.newInputStream(file);
    }

    @Override
    public List<Path> getPaths() {
        return Collections.singletonList(file);
    }
}

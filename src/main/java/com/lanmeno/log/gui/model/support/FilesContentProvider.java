package com.lanmeno.log.gui.model.support;

import com.lanmeno.log.gui.model.LogLineOffsetMap;
import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.gui.support.LogFilesSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Reads the lines of a log from its files, in blocks of lines, keeping the blocks read last.
 * Lines are found through the offsets gathered while the log was parsed.
 */
public final class FilesContentProvider implements LogContentProvider {

    private static final int BLOCK_SIZE = 1024;
    private static final int CACHED_BLOCKS = 64;
    /**
     * One thread for all logs, so background loads do not compete for the disk.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Log lines loader");
        t.setDaemon(true);
        return t;
    });

    private final LogFilesSupport.LogFilesMappingInfo info;
    private final Map<Integer, String[]> blocks = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String[]> eldest) {
            return size() > CACHED_BLOCKS;
        }
    };
    /**
     * Callbacks waiting for a block being loaded in the background, by block.
     */
    private final Map<Integer, Map<Integer, Consumer<CharSequence>>> pending = new HashMap<>();

    private FilesContentProvider(LogFilesSupport.LogFilesMappingInfo info) {
        this.info = info;
    }

    public static FilesContentProvider create(LogFilesSupport.LogFilesMappingInfo info) {
        return new FilesContentProvider(info);
    }

    @Override
    public int getLinesCount() {
        return info.getOffsets().size();
    }

    @Override
    public int getWidestLineNumber() {
        return info.getWidestLineNumber();
    }

    /**
     * @return null for a line out of range or one that cannot be read
     */
    @Override
    public CharSequence getLine(int lineNumber) {
        if (lineNumber < 1 || lineNumber > getLinesCount()) {
            return null;
        }
        int block = (lineNumber - 1) / BLOCK_SIZE;
        String[] lines;
        synchronized (blocks) {
            lines = blocks.get(block);
        }
        if (lines == null) {
            lines = readBlock(block);
            synchronized (blocks) {
                blocks.put(block, lines);
            }
        }
        return lines[(lineNumber - 1) % BLOCK_SIZE];
    }

    @Override
    public CharSequence getLine(int lineNumber, Consumer<CharSequence> onLoaded) {
        if (lineNumber < 1 || lineNumber > getLinesCount()) {
            return null;
        }
        int block = (lineNumber - 1) / BLOCK_SIZE;
        synchronized (blocks) {
            String[] lines = blocks.get(block);
            if (lines != null) {
                return lines[(lineNumber - 1) % BLOCK_SIZE];
            }
            // The first request for a block starts its load; later ones only wait for it.
            Map<Integer, Consumer<CharSequence>> waiting = pending.get(block);
            if (waiting == null) {
                pending.put(block, waiting = new HashMap<>());
                loader.execute(() -> {
                    // Reading any line of the block loads the whole block.
                    getLine(block * BLOCK_SIZE + 1);
                    Map<Integer, Consumer<CharSequence>> callbacks;
                    synchronized (blocks) {
                        callbacks = pending.remove(block);
                    }
                    SwingUtilities.invokeLater(() -> callbacks.forEach((line, callback) -> callback.accept(getLine(line))));
                });
            }
            waiting.put(lineNumber, onLoaded);
        }
        return null;
    }

    /**
     * Reads the lines of the block one after the other from the offset of its first line,
     * moving to the next file at a file's last line. Lines that cannot be read stay null.
     */
    private String[] readBlock(int block) {
        LogLineOffsetMap offsets = info.getOffsets();
        List<Path> paths = info.getPaths();
        int first = block * BLOCK_SIZE + 1;
        int last = Math.min(first + BLOCK_SIZE - 1, getLinesCount());
        String[] lines = new String[BLOCK_SIZE];
        int line = first;
        while (line <= last) {
            LogLineOffsetMap.FileOffset offset = offsets.getFileOffset(line);
            int file = offset.getFileIndex();
            int fileLast = Math.min(last, info.getLastLineNumber(file));
            if (fileLast < line) {
                break;
            }
            try (FileChannel channel = FileChannel.open(paths.get(file), StandardOpenOption.READ)) {
                channel.position(offset.getOffsetInFile());
                BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), Charset.defaultCharset()));
                for (; line <= fileLast; line++) {
                    lines[line - first] = reader.readLine();
                }
            } catch (IOException ex) {
                Logger.getLogger(FilesContentProvider.class.getName()).log(Level.SEVERE, null, ex);
                break;
            }
        }
        return lines;
    }
}

/*
 * Gathers the chunks of a rotated C4 GC log and presents them as one input. C4_GCLogFile.get reads
 * up to 50 lines at the head of a file and uses extract to pull out a sequence number and a VM
 * start time. findGCLogFiles applies get to the given file and to siblings whose names start with
 * its rotated root name. It keeps those whose start time equals the given file's and sorts them by
 * sequence number. newInputStream, getSize and getGCLogName take such a list and concatenate,
 * total or name the chunks in list order.
 */
package com.lanmeno.log.parser.impl.c4.utils;

import com.lanmeno.log.parser.support.RotatedLogNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class C4_LogFilesSupport {

    /**
     * Pairs a chunk with a line number inside that chunk; its constructor is package-private.
     */
    public static final class GCLogLocationInfo {

        private final C4_GCLogFile file;
        private final int          lineInFile;

        GCLogLocationInfo(C4_GCLogFile file, int lineInFile) {
            this.file = file;
            this.lineInFile = lineInFile;
        }

        public C4_GCLogFile getGCLogFile() {
            return file;
        }

        public int getLineInFile() {
            return lineInFile;
        }
    }

    public static final class C4_GCLogFile {

        /**
         * Header prefixes; extract reads the text after the next colon up to the last ']' on the
         * line.
         */
        private static final String sequenceMark   = "[GCHH : sequence no.";
        private static final String vmStartTimeMark = "[GCHH : start time ms";

        private final Path path;
        private final long vmStartTime;
        private final int  sequenceNumber;

        private C4_GCLogFile(Path path, long vmStartTime, int sequence) {
            this.path = path;
            this.vmStartTime = vmStartTime;
            this.sequenceNumber = sequence;
        }

        public Path getPath() {
            return path;
        }

        public int getSequenceNumber() {
            return sequenceNumber;
        }

        public static C4_GCLogFile get(Path file) {
            try (BufferedReader br = Files.newBufferedReader(file, Charset.defaultCharset())) {
                int maxLines = 50;
                String s;
                int sequence = -1;
                long vmStartTime = -1;

                while ((maxLines-- > 0) && ((s = br.readLine()) != null)) {
                    if (sequence < 0) {
                        sequence = (int) extract(s, sequenceMark);
                    }

                    if (vmStartTime < 0) {
                        vmStartTime = extract(s, vmStartTimeMark);
                    }

                    // The sequence number may be 0, but the start time must be positive, so a
                    // start time of 0 keeps the scan going.
                    if ((sequence >= 0) && (vmStartTime > 0)) {
                        return new C4_GCLogFile(file, vmStartTime, sequence);
                    }
                };
            } catch (IOException ex) {
                // do nothing
            }
            // Reached when both marks are not found in time or reading fails; such files get start
            // time 0 and sequence 0, so they group only with other files lacking a start time.
            return new C4_GCLogFile(file, 0, 0);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="#region list of chunked GC log files">

    private static long extract(String s, String mark) {
        // For "[GCHH : sequence no. : 3]" the colon after the mark is found, the text up to the
        // last ']' is " 3", and trimming and decoding give 3.
        int start, end;
        if (((start = s.indexOf(mark)) >= 0)
                && ((start = s.indexOf(':', start + mark.length())) >= 0)
                && ((end = s.lastIndexOf(']')) >= 0)) {
            // Long.decode also accepts hex such as 0x1F, and its NumberFormatException is not
            // caught by get's IOException handler.
            return Long.decode(s.substring(start + 1, end).trim());
        }
        return -1;
    }

    private C4_LogFilesSupport() {
    }

    public static List<C4_GCLogFile> findGCLogFiles(Path logFilePath) {
        // A directory yields an empty list rather than a search inside it.
        if (Files.isDirectory(logFilePath)) {
            return Collections.emptyList();
        }

        List<C4_GCLogFile> gcLogFiles = new ArrayList<>();

        final C4_GCLogFile gcLogFile = C4_GCLogFile.get(logFilePath);
        gcLogFiles.add(gcLogFile);

        // Siblings are selected by the prefix returned by rootName, and only from the same
        // directory.
        final String logName = RotatedLogNames.rootName(logFilePath.getFileName().toString());

        final long vmStartTime = gcLogFile.vmStartTime;

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(logFilePath.getParent())) {
            for (Path path : ds) {
                if (path.equals(logFilePath)) {
                    continue;
                }
                if (!path.getFileName().toString().startsWith(logName)) {
                    continue;
                }

                C4_GCLogFile f = C4_GCLogFile.get(path);
                if (f != null && (vmStartTime == f.vmStartTime)) {
                    gcLogFiles.add(f);
                }
            }
        } catch (IOException ex) {
            // A listing failure is logged, and the files found so far are still sorted and
            // returned.
            Logger.getLogger(C4_LogFilesSupport.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Sort by sequence number
        gcLogFiles.sort(Comparator.comparingInt(f -> f.sequenceNumber));

        return Collections.unmodifiableList(gcLogFiles);
    }

    // </editor-fold>

    public static InputStream newInputStream(List<C4_GCLogFile> logs) throws IOException {
        // An empty list takes the else branch and gives a SequenceInputStream over no streams,
        // which reads as empty.
        if (logs.size() == 1) {
            return Files.newInputStream(logs.get(0).getPath());
        } else {
            List<InputStream> streams = new ArrayList<>();
            try {
                for (C4_GCLogFile log : logs) {
                    streams.add(Files.newInputStream(log.getPath()));
                }
            } catch (IOException ex) {
                // The files opened before the one that failed are closed again.
                for (InputStream stream : streams) {
                    stream.close();
                }
                throw ex;
            }
            // The caller owns the result; closing a SequenceInputStream closes the streams it has
            // not yet finished.
            return new SequenceInputStream(Collections.enumeration(streams));
        }
    }

    public static long getSize(List<C4_GCLogFile> logs) throws IOException {
        long size = 0;
        for (C4_GCLogFile log : logs) {
            // The total equals the byte length of the concatenated stream only while the files
            // stay unchanged.
            size += Files.size(log.getPath());
        }
        return size;
    }

    public static String getGCLogName(List<C4_GCLogFile> gcLogFiles) {
        List<String> sequenceNumbers = gcLogFiles.stream()
                                           .map(f -> Integer.toString(f.getSequenceNumber()))
                                           .collect(Collectors.toList());
        // The base name comes from the first chunk, so an empty list throws
        // IndexOutOfBoundsException; sequence numbers 1, 2 and 3 are passed as "1", "2" and "3".
        return RotatedLogNames.format(gcLogFiles.get(0).getPath().getFileName().toString(), sequenceNumbers);
    }

}

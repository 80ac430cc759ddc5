/*
 * Folds parsed C4 log records into peak memory figures, compiler and GC thread counts, and two
 * ProfileSummary objects, one for the incoming profile and one for the outgoing profile.
 * processRecord picks a handler from each record's runtime class once, caches it, and calls it.
 * Handlers update the public fields and the inner summaries, so getters show whatever records have
 * been processed so far. ProfileSummary is an inner class that reads the outer profInfo and the
 * input summary's generation. Chunk times become epoch milliseconds through the C4_LogHeader in
 * the Lookup, which must hold one when such chunks arrive.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.spi.LogSummary;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.records.CNCStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.CompstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfChunkInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfErrRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfMsgRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfRateRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfTransferStatsRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Lookup;

public final class C4_Summary implements LogSummary {
    /**
     * -1 means no GC record has been seen yet; the Math.max updates replace it with the first
     * record's value when that value is non-negative.
     */
    public long codeCacheUseMax = -1;
    public long codeCacheAllocatedMax = -1;
    public long javaHeapUseMax = -1;
    public long monitorCacheUseMax = -1;
    public long monitorCacheAllocatedMax = -1;
    /**
     * Stays -1 until a compstats record for this tier reports a positive thread total.
     */
    public int compTier1Threads = -1;
    public int compTier2Threads = -1;
    public int newGCThreads = -1;
    public int oldGCThreads = -1;
    /**
     * Set from the first CNC stats record; it can be replaced later, see processCNCStatsRecord.
     */
    public CNCStatsRecord cncStats = null;
    public ProfInfoRecord profInfo = null;

    /**
     * Captures the chunk count and the uncompressed byte count, so "loaded, 3 chunks, 4096
     * uncompressed bytes" yields groups 3 and 4096; "chunks?" accepts both singular and plural.
     */
    private static final Pattern  REMOTE_LOADED_PATTERN = Pattern.compile("loaded, (\\d+) chunks?, (\\d+) uncompressed bytes");
    public ProfileSummary inputProfileSummary = new ProfileSummary("Input");
    public ProfileSummary outputProfileSummary = new ProfileSummary("Output");

    /**
     * Filled lazily with one handler per concrete record class, so the chain of type tests in
     * processRecord runs once per class.
     */
    private final Map<Class<? extends LogRecord>, Consumer<LogRecord>> handlers = new HashMap<>();
    private final Lookup lookup;

    public C4_Summary(Lookup lookup) {
        this.lookup = lookup;
    }

    @Override
    public void processRecord(LogRecord record) {
        // Each test asks whether the record's runtime class is the listed type or one of its
        // supertypes, and the first match in this order decides the handler.
        handlers.computeIfAbsent(record.getClass(), klass -> {
                    if (klass.isAssignableFrom(GCRecord.class))
                        return this::processGCRecord;
                    if (klass.isAssignableFrom(CompstatsRecord.class))
                        return this::processCompstatsRecord;
                    if (klass.isAssignableFrom(ProfInfoRecord.class))
                        return this::processProfInfoRecord;
                    if (klass.isAssignableFrom(ProfChunkInfoRecord.class))
                        return this::processProfChunkInfoRecord;
                    if (klass.isAssignableFrom(CNCStatsRecord.class))
                        return this::processCNCStatsRecord;
                    if (klass.isAssignableFrom(ProfErrRecord.class))
                        return this::processProfErrRecord;
                    if (klass.isAssignableFrom(ProfMsgRecord.class))
                        return this::processProfMsgRecord;
                    if (klass.isAssignableFrom(ProfRateRecord.class))
                        return this::processProfRateRecord;
                    if (klass.isAssignableFrom(ProfTransferStatsRecord.class))
                        return this::processProfTransferStatsRecord;
                    // Records of any other class get a no-op handler, which is cached as well so
                    // later records of that class skip the tests.
                    return logRecord -> {};
                }).accept(record);
    }

    private C4_LogHeader getC4LogHeader() {
        return lookup.lookup(C4_LogHeader.class);
    }

    private void processGCRecord(LogRecord record) {
        GCRecord gcRecord = (GCRecord)record;

        // Running maxima over all GC records; a record with smaller values leaves the stored peaks
        // unchanged.
        codeCacheUseMax = Math.max(codeCacheUseMax, gcRecord.code_cache_used_mb);
        codeCacheAllocatedMax = Math.max(codeCacheAllocatedMax, gcRecord.code_cache_cap_mb);
        monitorCacheUseMax = Math.max(monitorCacheUseMax, gcRecord.monitor_cache_used_mb);
        // The allocated monitor cache figure always equals the used maximum, not a separate
        // reading.
        monitorCacheAllocatedMax = monitorCacheUseMax;
        javaHeapUseMax = Math.max(javaHeapUseMax, gcRecord.peak);
        // Only the first new-generation record sets the count; later ones are ignored once the
        // value is non-negative.
        if ((newGCThreads < 0) && gcRecord.isNew())
            newGCThreads = gcRecord.thread_count;
        if ((oldGCThreads < 0) && gcRecord.isOld())
            oldGCThreads = gcRecord.thread_count;
    }

    private void processCompstatsRecord(LogRecord record) {
        CompstatsRecord compstatsRecord = (CompstatsRecord)record;

        // Records with a zero or negative total are skipped; tier "1" feeds tier 1, and every
        // other tier value, null included, feeds tier 2.
        if (compstatsRecord.threads_total > 0) {
            if ("1".equals(compstatsRecord.tier))
                compTier1Threads = Math.max(compTier1Threads, compstatsRecord.threads_total);
            else
                compTier2Threads = Math.max(compTier2Threads, compstatsRecord.threads_total);
        }
    }

    private void processProfInfoRecord(LogRecord record) {
        ProfInfoRecord profInfoRecord = (ProfInfoRecord)record;

        // Keeps the record with the highest generation; on a tie the earlier one stays, so
        // generations 2 then 2 then 1 keep the first record.
        if (profInfo == null || profInfo.generation < profInfoRecord.generation) {
            profInfo = profInfoRecord;
            inputProfileSummary.generation = profInfoRecord.generation;
            inputProfileSummary.profileId = profInfoRecord.id;
            inputProfileSummary.sizeInBytes = profInfoRecord.byteSize;
            inputProfileSummary.expectedChunkCount = profInfoRecord.chunkCount;
            inputProfileSummary.lastUpdateEpochTimeMillis = profInfoRecord.lastUpdated;
        }
    }

    private void processProfChunkInfoRecord(LogRecord record) {
        ProfChunkInfoRecord profChunkInfoRecord = (ProfChunkInfoRecord)record;
        // The direction picks the target summary; the -1 check below then drops records that are
        // not real chunks.
        ProfileSummary profileSummary = profChunkInfoRecord.isIncoming() ? inputProfileSummary : outputProfileSummary;
        // records with sequence number -1 are not counted as chunks
        if (profChunkInfoRecord.seqNumber == -1)
            return;

        // firstChunk is fixed by the first counted chunk, while lastChunk is overwritten by every
        // one; getTimeInfo measures between them.
        if (profileSummary.firstChunk == null)
            profileSummary.firstChunk = profChunkInfoRecord;

        profileSummary.actualChunkCount++;
        profileSummary.lastChunk = profChunkInfoRecord;
        if (profileSummary.isOutputProfile()) {
            // Math.max with 0 turns the initial -1 into 0, so a first chunk of 100 bytes gives 100
            // rather than 99.
            profileSummary.sizeInBytes = Math.max(profileSummary.sizeInBytes, 0) + profChunkInfoRecord.sizeInBytes;
            // The output side announces no chunk count, so the expected count tracks the actual
            // one and getTimeInfo sees them equal.
            profileSummary.expectedChunkCount = profileSummary.actualChunkCount;
            // Epoch time is the JVM start epoch plus the event's relative time in milliseconds; an
            // event 2.5 s after start gives start plus 2500.
            profileSummary.lastUpdateEpochTimeMillis = getC4LogHeader().jvm_start_time.toEpochTime() +
                    profChunkInfoRecord.getEventRelativeTimestampEx().getInUnits(LogUnits.MILLISECONDS);
        } else if (profInfo == null) {
            // Without a ProfInfo record, the first counted input chunk's name becomes the profile
            // id while it is still the "NA" default; later chunks keep it.
            if (profileSummary.profileId.equals("NA"))
                profileSummary.profileId = profChunkInfoRecord.name;
            profileSummary.lastUpdateEpochTimeMillis = getC4LogHeader().jvm_start_time.toEpochTime() +
                    profChunkInfoRecord.getEventRelativeTimestampEx().getInUnits(LogUnits.MILLISECONDS);
        }
    }

    private void processCNCStatsRecord(LogRecord record) {
        // A later record replaces the stored one only while the output id is "-" after stripping
        // whitespace; the output id is then taken from the record's vmId.
        if (cncStats == null || outputProfileSummary.profileId.strip().equals("-")) {
            cncStats = (CNCStatsRecord)record;
            outputProfileSummary.profileId = cncStats.vmId;
        }
    }

    private void processProfErrRecord(LogRecord record) {
        ProfErrRecord profErrRecord = (ProfErrRecord)record;
        // Errors pile up on the input summary, where getAdditionalInfo turns them into report
        // lines.
        inputProfileSummary.profErrors.add(profErrRecord.errorLogLine);
    }

    private void processProfMsgRecord(LogRecord record) {
        String msg = ((ProfMsgRecord)record).msgLogLine;
        // The phrases are checked in order, so a message matching an earlier phrase never reaches
        // the remote-load pattern.
        if (msg.contains("Profile transfer over HTTP succeeded")) {
            inputProfileSummary.httpDownloadSucceeded = true;
        } else if (msg.contains("Profile generation has exceeded number of concurrent recordings")) {
            outputProfileSummary.additionalInfo.add(msg);
        } else {
            Matcher m = REMOTE_LOADED_PATTERN.matcher(msg);
            // Both the "over Remote" text and the pattern must be present; find accepts the
            // pattern anywhere in the line.
            if (msg.contains("over Remote") && m.find()) {
                inputProfileSummary.loadedViaRemote = true;
                // ProfInfo values take precedence, so the counts parsed from this message are used
                // only when no ProfInfo record has been seen.
                if (profInfo == null) {
                    inputProfileSummary.expectedChunkCount = Integer.parseInt(m.group(1));
                    inputProfileSummary.sizeInBytes = Long.parseLong(m.group(2));
                }
            }
        }
    }

    private void processProfRateRecord(LogRecord record) {
        ProfRateRecord rateRecord = (ProfRateRecord)record;
        // The first non-negative rate wins; a negative rate is ignored and leaves the field open
        // for a later record.
        if (inputProfileSummary.httpCompressionRatePct < 0 && rateRecord.compressionRate >= 0)
                inputProfileSummary.httpCompressionRatePct = rateRecord.compressionRate;
    }

    private void processProfTransferStatsRecord(LogRecord record) {
        ProfTransferStatsRecord stats = (ProfTransferStatsRecord)record;

        // Each kind is taken from its first record only; RECEIVED sets bytes and seconds together,
        // keyed on the byte field, and other kinds fall through unchanged.
        switch (stats.kind) {
            case RECEIVED:
                if (inputProfileSummary.httpReceivedBytes < 0) {
                    inputProfileSummary.httpReceivedBytes = stats.bytes;
                    inputProfileSummary.httpDownloadSeconds = stats.seconds;
                }
                break;
            case PROCESSED:
                if (inputProfileSummary.httpProcessingSeconds < 0)
                    inputProfileSummary.httpProcessingSeconds = stats.seconds;
                break;
            case UNCOMPRESSED:
                if (inputProfileSummary.httpUncompressedBytes < 0)
                    inputProfileSummary.httpUncompressedBytes = stats.bytes;
                break;
        }
    }

    /**
     * Non-static so that it can read the outer profInfo and the input summary when reporting
     * availability and generation.
     */
    public class ProfileSummary {
        /**
         * "NA" is the sentinel processProfChunkInfoRecord checks before naming the input profile
         * from a chunk.
         */
        private String profileId = "NA";
        private int generation = -1;
        private long sizeInBytes = -1;
        /**
         * Compared against actualChunkCount to tell a complete input download from a partial one.
         */
        private int expectedChunkCount = 0;
        private int actualChunkCount = 0;
        /**
         * Stays 0.0 until a ProfInfo record or a counted chunk sets it.
         */
        private double lastUpdateEpochTimeMillis;
        private ProfChunkInfoRecord firstChunk, lastChunk;
        private final List<String> additionalInfo = new ArrayList<>();
        private final List<String> profErrors = new ArrayList<>();
        boolean loadedViaRemote = false;
        boolean httpDownloadSucceeded = false;
        /**
         * These HTTP figures use -1 as "not reported"; getTimeInfo prints each one only when it is
         * non-negative or, for processing time, positive.
         */
        long httpReceivedBytes = -1;
        double httpDownloadSeconds = -1;
        double httpProcessingSeconds = -1;
        long httpUncompressedBytes = -1;
        double httpCompressionRatePct = -1;
        private final String profileType;

        private ProfileSummary(String profileType) {
            this.profileType = profileType;
        }

        public boolean isInputProfile() {
            // Any type string other than "Input" is treated as an output profile.
            return profileType.equals("Input");
        }
        public boolean isOutputProfile() {
            return !isInputProfile();
        }

        public boolean isSummaryAvailable() {
            // An input profile counts as available from a ProfInfo record or any chunk; an output
            // profile only from chunks.
            return isInputProfile() ? profInfo != null || actualChunkCount > 0 : actualChunkCount > 0;
        }

        public int getGeneration() {
            // The output generation is the input's plus one, so with no ProfInfo, where the input
            // stays -1, it is 0.
            return isOutputProfile() ? inputProfileSummary.generation + 1 : generation;
        }

        public String getProfileId() {
            return profileId;
        }

        public String getGenerationInfo() {
            int generation = getGeneration();
            // A negative generation, meaning unknown, is shown as "n/a".
            return generation < 0 ? "n/a" : String.valueOf(generation);
        }

        public double getLastUpdateEpochTimeMillis() {
            return lastUpdateEpochTimeMillis;
        }

        public int getExpectedChunkCount() {
            return expectedChunkCount;
        }

        public int getActualChunkCount() {
            return actualChunkCount;
        }

        public ProfChunkInfoRecord getFirstChunk() {
            return firstChunk;
        }

        public ProfChunkInfoRecord getLastChunk() {
            return lastChunk;
        }

        public long getSizeInBytes() {
            return sizeInBytes;
        }

        public String getSizeInfo() {
            // For example 1234567 bytes in 3 chunks prints "1,234,567 bytes in 3 chunk(s)"; after
            // a successful HTTP download the chunk count is left out.
            return isInputProfile() && httpDownloadSucceeded ?
                String.format("%,d bytes (uncompressed)", sizeInBytes) :
                String.format("%,d bytes in %,d chunk(s)", sizeInBytes, getExpectedChunkCount());
        }

        public String getProfileType() {
            return profileType;
        }

        public String getTimeInfo() {
            if (isInputProfile() && httpDownloadSucceeded && httpReceivedBytes >= 0 && httpDownloadSeconds >= 0) {
                // Rate is bytes / seconds / 1048576, so 10485760 bytes in 2 s gives 5.00 MB/s;
                // zero seconds yields 0 instead of dividing by zero.
                double downloadMBps = httpDownloadSeconds > 0 ? httpReceivedBytes / httpDownloadSeconds / (1024. * 1024.) : 0;
                StringBuilder info = new StringBuilder(String.format("Profile downloaded via HTTP: %,d bytes received in %.2fs (%.2f MB/s)",
                        httpReceivedBytes, httpDownloadSeconds, downloadMBps));
                if (httpUncompressedBytes >= 0 && httpCompressionRatePct >= 0)
                    info.append(String.format(", %,d bytes uncompressed (%.1f%% compression ratio)", httpUncompressedBytes, httpCompressionRatePct));
                if (httpProcessingSeconds > 0) {
                    // The processing rate divides received bytes, not uncompressed bytes, by the
                    // processing time.
                    double processMBps = httpReceivedBytes / httpProcessingSeconds / (1024. * 1024.);
                    info.append(String.format(", processed in %.2fs (%.2f MB/s)", httpProcessingSeconds, processMBps));
                }
                return info.toString();
            } else if (getFirstChunk() != null && getLastChunk() != null) {
                // Both times are seconds relative to JVM start, so their difference is the
                // transfer duration.
                double startTimeInSeconds = getFirstChunk().getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS);
                double endTimeInSeconds = getLastChunk().getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS);
                if (isInputProfile()) {
                    // Equal counts report a finished load with its duration, for example 3/3
                    // chunks from 1.00 s to 4.50 s took 3.50 s; otherwise only the started time
                    // and the partial count appear.
                    return getExpectedChunkCount() == getActualChunkCount() ?
                            String.format("Profile load started at %.2fs, successfully downloaded %d/%d chunk(s) and finished at %.2fs (took %.2fs)",
                                    startTimeInSeconds, getActualChunkCount(), getExpectedChunkCount(), endTimeInSeconds, endTimeInSeconds - startTimeInSeconds) :
                            String.format("Profile load started at %.2fs, downloaded only %d/%d chunk(s)",
                                    startTimeInSeconds, getActualChunkCount(), getExpectedChunkCount());
                } else {
                    // The concurrent-recordings message stored by processProfMsgRecord is reported
                    // as a normal end of output.
                    boolean isNormalTermination = additionalInfo.stream().anyMatch(s -> s.contains("Profile generation has exceeded number of concurrent recordings"));
                    return String.format("Profile output started at %.2fs, uploaded %d chunk(s) with most recent at %.2fs%s",
                            startTimeInSeconds, getActualChunkCount(), endTimeInSeconds, isNormalTermination ? ", normal termination by OptHub" : "");
                }
            } else {
                return "NA";
            }
        }

        public List<String> getAdditionalInfo() {
            // The output side returns its live list, so callers see the stored messages directly.
            if (isOutputProfile()) {
                return additionalInfo;
            } else if (loadedViaRemote && !profErrors.isEmpty()) {
                List<String> info = new ArrayList<>();
                info.add("Input profile recovered via gRPC failover after HTTP download failed");
                profErrors.stream()
                        .filter(e -> e.contains("Profile transfer over HTTP failed"))
                        .findFirst()
                        .ifPresent(reason -> info.add("Reason: " + reason));
                return info;
            } else if (!profErrors.isEmpty()) {
                List<String> info = new ArrayList<>();
                profErrors.forEach(e -> info.add("ERROR : " + e));
                return info;
            } else if (!httpDownloadSucceeded && getExpectedChunkCount() != getActualChunkCount()) {
                return List.of("ERROR: Failed to download remote profile", "ERROR: Unable to load remote profile");
            } else {
                // An immutable empty list means nothing noteworthy for the input profile.
                return List.of();
            }
        }
    }
}

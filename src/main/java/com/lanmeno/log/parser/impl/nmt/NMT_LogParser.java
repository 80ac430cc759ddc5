/*
 * Parses a Native Memory Tracking report line by line into one summary object and a series of mmap
 * and malloc records. parseLogLineImpl tracks which memory part a "-" header opens and, in the
 * summary state, feeds the trimmed line to a SummarySupport extractor that copies reserved, mmap,
 * malloc, arena and count figures into NMT_Summary fields. getLogRecordsImpl tokenizes each line
 * with getTokens, which also advances the shared parser state. That state then decides whether the
 * line starts an mmap record, adds committed or stack data to the last one, or closes a malloc
 * record with its saved stack frames. A record list is returned only for reserved mmap lines and
 * parsed malloc lines, otherwise null.
 */
package com.lanmeno.log.parser.impl.nmt;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.nmt.records.NMT_LogRecord;
import com.lanmeno.log.parser.impl.nmt.records.NMT_MallocRecord;
import com.lanmeno.log.parser.impl.nmt.records.NMT_MmapCommittedRecord;
import com.lanmeno.log.parser.impl.nmt.records.NMT_MmapRecord;
import com.lanmeno.log.parser.impl.support.SummarySupport;
import com.lanmeno.log.parser.spi.LogParserImpl;
import com.lanmeno.log.parser.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NMT log parser.
 */
public final class NMT_LogParser extends LogParserImpl<NMT_ParserState> {

    /**
     * Receives the non-empty, trimmed lines of the summary section and runs the extractor built in
     * initSummarySupport on them.
     */
    private final SummarySupport summarySupport;

    /**
     * Filled field by field by the extractor; a later match for the same key overwrites the
     * earlier value.
     */
    private final NMT_Summary summary = new NMT_Summary();

    /**
     * @param model log model
     */
    public NMT_LogParser(LogModel model) {
        super(model, new NMT_ParserState());
        // The extractor reads state and summary, so it is built after super has supplied state and
        // after the summary field initializer has run.
        summarySupport = initSummarySupport();
        // Adds the same summary object that the extractor keeps filling as lines arrive.
        ic.add(summary);
    }

    private SummarySupport initSummarySupport() {
        // The first argument ignores its line and is true once the state's current line number
        // exceeds 100.
        SummarySupport ss = new SummarySupport(l -> { return state.getCurrentLineNumber() > 100; });
        // Picks a four-character key and a record text from the line, then stores the record in
        // the NMT_Summary field chosen by the key and the current JVM part; it returns false on
        // every path.
        ss.addExtractor(l ->
        {
            String snippet = "";
            String record = "";
            if (state.getJvmPart() == JVM_Part.TOTAL) {
                // The first TOTAL line still has the seven-character "Total: " prefix, so "Total:
                // reserved=10MB, committed=5MB" gives key "rese" and record "reserved=10MB,
                // committed=5MB".
                if (summary.totalMem == null) {
                    snippet = l.subSequence(7,11).toString();
                    record  = l.subSequence(7, l.length()).toString();
                } else if (l.length() >= 4) {
                    snippet   = l.subSequence(0,4).toString();
                    record    = l.subSequence(0, l.length()).toString();
                }
                switch (snippet) {
                case "rese":
                    summary.totalMem = record;
                    break;
                case "mall":
                    summary.totalMalloc = record;
                    break;
                case "mmap":
                    summary.totalMmap = record;
                    break;
                default:
                    break;
                }
            }

            // Adding one puts start just past the first '('; if TextUtils.indexOf returns -1 for a
            // line without '(', start is 0 and the key comes from the line's start.
            int start = TextUtils.indexOf(l, '(', 0) + 1;
            // TOTAL lines run on into this part as well; only an UNDEFINED part stops here.
            if (state.getJvmPart() == JVM_Part.UNDEFINED || start < 0) {
                return false;
            }
            // The key is the four characters after '(', or empty when fewer remain; the record
            // drops the last character, normally ')', and any other parentheses. Example:
            // "(malloc=12KB #34)" gives key "mall" and record "malloc=12KB #34".
            snippet   = l.subSequence(start, (start+4) > l.length() ? start : start+4).toString();
            record    = l.subSequence(start, l.length() - 1).toString().replaceAll("[()]", "");

            // Reserved figures go to the field of the current part; a part with no case here is
            // ignored.
            if (snippet.equals("rese")) {
                switch (state.getJvmPart()) {
                case HEAP:
                    summary.heapMem = record;
                    break;
                case CLASS:
                    summary.classMem = record;
                    break;
                case THREAD:
                    summary.threadMem = record;
                    break;
                case CODE:
                    summary.codeMem = record;
                    break;
                case GC:
                    summary.gcMem = record;
                    break;
                case COMPILER:
                    summary.compilerMem = record;
                    break;
                case COMPILER_RUNTIME:
                    summary.compilerRunMem = record;
                    break;
                case INTERNAL:
                    summary.internalMem = record;
                    break;
                case OTHER:
                    summary.otherMem = record;
                    break;
                case SYMBOL:
                    summary.symbolMem = record;
                    break;
                case NMT:
                    summary.nmtMem = record;
                    break;
                case ARENA:
                    summary.arenaMem = record;
                    break;
                case TRACING:
                    summary.tracingMem = record;
                    break;
                case LOGGING:
                    summary.loggingMem = record;
                    break;
                case ARGUMENTS:
                    summary.argumentsMem = record;
                    break;
                case MODULE:
                    summary.moduleMem = record;
                    break;
                case SYNCHRONIZATION:
                    summary.syncMem = record;
                    break;
                default:
                    break;
                }
            }else if (snippet.equals("mmap")) {
                switch (state.getJvmPart()) {
                case HEAP:
                    summary.heapMmap = record;
                    break;
                case CLASS:
                    summary.classMmap = record;
                    break;
                case CODE:
                    summary.codeMmap = record;
                    break;
                case GC:
                    summary.gcMmap = record;
                    break;
                case INTERNAL:
                    summary.internalMmap = record;
                    break;
                default:
                    break;
                }
            }else if (snippet.equals("clas")) {
                summary.classNum = record;
            }else if (snippet.equals("  in") || snippet.equals("inst")) {
                summary.classData = record;
            }else if (snippet.equals("thre")) {
                summary.threadNum = record;
            }else if (snippet.equals("stac")) {
                summary.threadStack = record;
            }else if (snippet.equals("trac")) {
                summary.nmtOverhead = record;
            }else if (snippet.equals("mall")) {
                switch (state.getJvmPart()) {
                case CLASS:
                    summary.classMalloc = record;
                    break;
                case THREAD:
                    summary.threadMalloc = record;
                    break;
                case CODE:
                    summary.codeMalloc = record;
                    break;
                case GC:
                    summary.gcMalloc = record;
                    break;
                case COMPILER:
                    summary.compilerMalloc = record;
                    break;
                case COMPILER_RUNTIME:
                    summary.compilerRunMalloc = record;
                    break;
                case INTERNAL:
                    summary.internalMalloc = record;
                    break;
                case OTHER:
                    summary.otherMalloc = record;
                    break;
                case SYMBOL:
                    summary.symbolMalloc = record;
                    break;
                case NMT:
                    summary.nmtMalloc = record;
                    break;
                case ARENA:
                    summary.arenaMalloc = record;
                    break;
                case TRACING:
                    summary.tracingMalloc = record;
                    break;
                case LOGGING:
                    summary.loggingMalloc = record;
                    break;
                case ARGUMENTS:
                    summary.argumentsMalloc = record;
                    break;
                case MODULE:
                    summary.moduleMalloc = record;
                    break;
                case SYNCHRONIZATION:
                    summary.syncMalloc = record;
                    break;
                default:
                    break;
                }
            }else if (snippet.equals("aren")) {
                switch (state.getJvmPart()) {
                case THREAD:
                    summary.threadArena = record;
                    break;
                case COMPILER:
                    summary.compilerArena = record;
                    break;
                case SYMBOL:
                    summary.symbolArena = record;
                    break;
                default:
                    break;
                }
            }
            return false;
        });
        return ss;
    }

    @Override
    protected LogLineWithTime parseLogLineImpl(CharSequence line) throws ParserException {

        // The part is set from the untrimmed line and before the extractor runs, so a header's own
        // figures are filed under the part it opens.
        if (TextUtils.startsWith(line, "Total:")){
            state.setJvmPart(JVM_Part.TOTAL);
        } else if (TextUtils.startsWith(line, "-")){
            // The part name lies between the dash plus its spaces and the space before '(': for "-
            // Java Heap (reserved=...)" start_ind stops on 'J', end_ind on '(', and the decrement
            // excludes the space, giving "Java Heap".
            int start_ind = 1;
            while (line.charAt(start_ind) == ' ') {
                start_ind++;
            }
            int end_ind = start_ind;
            while (line.charAt(end_ind) != '(') {
                end_ind++;
            }
            end_ind--;
            state.setJvmPart(JVM_Part.getEnumEntry(line.subSequence(start_ind, end_ind).toString()));
        }

        // The summary figures are read from the lines without their indentation.
        line = TextUtils.trim(line);
        // Summary figures are taken only while getTokens has left the state at SUMMARY.
        if (line.length() > 0 && state.getState() == State.SUMMARY) {
            summarySupport.process(line);
        }

        // The line returned is the trimmed one.
        return new LogLineWithTime(line);
    }

    @Override
    protected List<? extends LogRecord> getLogRecordsImpl(String data) throws ParserException {

        // Tells a line that completes a record, whose list is returned, from one that only updates
        // state, for which null is returned.
        boolean gotFullRecord = false;

        // getTokens changes state.getState() as a side effect, so the switch sees the state that
        // this line produced.
        List<String> logTokens = getTokens(data);
        List<LogRecord> records = new ArrayList<LogRecord>();
        if (logTokens != null) {
            switch (state.getState()) {
            case MMAP_RESERVED:
            case MMAP_BOTH:
                // Starting from no committed record and an empty mmap record means a line that
                // fails to parse still gives its following stack lines a fresh record rather than
                // the previous one.
                state.setLastCommited(null);
                state.setLastRecord(new NMT_MmapRecord());
                if (state.getState() == State.MMAP_RESERVED) {
                    NMT_LogLineParser mmapParser = new NMT_LogLineParserImpl<NMT_MmapRecord>(NMT_MmapRecord.class);
                    NMT_LogRecord mmapRecord = mmapParser.parseLine(logTokens);
                    if (mmapRecord != null) {
                        state.setLastRecord(mmapRecord);
                    }
                } else {
                    NMT_LogLineParser parser = new NMT_LogLineParserImpl<NMT_MmapRecord>(NMT_MmapRecord.class);
                    NMT_LogRecord result = parser.parseLine(logTokens);
                    if (result != null) {
                        state.setLastRecord(result);
                    }
                    parser = new NMT_LogLineParserImpl<NMT_MmapCommittedRecord>(NMT_MmapCommittedRecord.class);
                    // A line that is both reserved and committed is parsed a second time from its
                    // first two tokens, the bracketed range and the size, as the committed part,
                    // which is attached under "committed".
                    result = parser.parseLine(logTokens.subList(0, 2));
                    if (result != null) {
                        state.setLastCommited(result);
                        state.getLastRecord().updateField("committed", state.getLastCommited());
                    }
                }
                // The record takes its header's line; the committed and stack lines that follow
                // are added to it.
                records.add(state.getLastRecord());
                gotFullRecord = true;
                break;
            // A committed-only line adds to the last mmap record and completes nothing.
            case MMAP_COMMITED:
                    NMT_LogLineParser committedParser = new NMT_LogLineParserImpl<NMT_MmapCommittedRecord>(NMT_MmapCommittedRecord.class);
                    NMT_LogRecord committedRecord = committedParser.parseLine(logTokens);
                    if (committedRecord != null) {
                        state.setLastCommited(committedRecord);
                        state.getLastRecord().updateField("committed", state.getLastCommited());
                    }
                break;
            // In every stack state getTokens has replaced the single token with the whole line, so
            // the frame text itself is stored.
            case MMAP_RESERVED_STACK:
                state.getLastRecord().updateField("reserved stack", logTokens.get(0));
                break;
            case MMAP_COMMITED_STACK:
                state.getLastCommited().updateField("committed stack", logTokens.get(0));
                break;
            case MMAP_BOTH_STACK:
                state.getLastRecord().updateField("reserved stack", logTokens.get(0));
                state.getLastCommited().updateField("committed stack", logTokens.get(0));
                break;
            // Malloc frames come before their malloc line, so they are held in the state until
            // MALLOC_END.
            case MALLOC_STACK:
                state.addMalloc(logTokens.get(0));
                break;
            case MALLOC_END:
                NMT_LogLineParser mallocParser = new NMT_LogLineParserImpl<NMT_MallocRecord>(NMT_MallocRecord.class);
                NMT_LogRecord mallocRecord = mallocParser.parseLine(logTokens);
                // A malloc line that does not parse gives no record and drops its stack frames.
                if (mallocRecord == null) {
                    state.clearSavedMallocs();
                    break;
                }

                // Saved frames are added in saved order under "malloc stack" and then cleared so
                // the next malloc record starts with none.
                List<String> mallocs = state.getSavedMallocs();
                for (String m : mallocs) {
                    mallocRecord.updateField("malloc stack", m);
                }
                state.clearSavedMallocs();
                records.add(mallocRecord);
                gotFullRecord = true;
            // MALLOC_END falls through to default, which only breaks.
            default:
                break;
            }
        }

        if (gotFullRecord) {
            return records;
        }
        return null;
    }
    /**
     * Builds the tokens a record parser expects and moves the parser state. "[0x1000 - 0x2000]
     * reserved 1024KB for Java Heap from" yields "0x1000 - 0x2000", "1024KB" and "Java Heap";
     * "(malloc=12KB type=GC #3)" yields "12KB", "GC" and "3". A line left with exactly one token
     * is a stack frame, returned as the whole line.
     */
    private List<String> getTokens(String line) {

        if (line.isEmpty()) {
            return null;
        }

        // The closing line, "(12 call sites weighting less than 1KB each omitted.)", holds no
        // record.
        if (line.endsWith(" omitted.)")) {
            return null;
        }

        // These section markers set the state whatever state came before.
        if (line.contains("Native Memory Tracking:")) {
            state.setState(State.SUMMARY);
        }

        if (line.contains("Details:")) {
            state.setState(State.DETAILS);
        }

        // Checked before the bracket test because malloc lines can lack brackets and would
        // otherwise be dropped; in the summary the state is left alone.
        if (line.contains("malloc=") && state.getState() != State.SUMMARY) {
            state.setState(State.MALLOC_END);
        }

        List<String> tokens = new ArrayList<String>();

        int start = line.indexOf('[');
        int end = line.indexOf(']');

        // The text between the first '[' and the first ']' becomes the first token.
        if (start >= 0 && end > start) {
            tokens.add(line.substring(start+1, end));
        }else if (state.getState() != State.DETAILS && state.getState() != State.MALLOC_END && state.getState() != State.MALLOC_STACK) {
            return null;
        }

        if (line.contains(" reserved ")) {
            state.setState(State.MMAP_RESERVED);
        }

        // The reserved test runs first, so a line with both words becomes MMAP_BOTH and a
        // committed-only line MMAP_COMMITED.
        if (line.contains(" committed ")) {
            if (state.getState() == State.MMAP_RESERVED) {
                state.setState(State.MMAP_BOTH);
            }else {
                state.setState(State.MMAP_COMMITED);
            }
        }

        // Takes the first number after "reserved", "committed" or a "name=" with its optional
        // unit: "committed 512KB" gives "512KB", "malloc=100" gives "100".
        Pattern pattern = Pattern.compile("\\b(?:reserved|committed|\\w+=)\\s*(\\d+)(?:([KMGT]B))?\\b");
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) {
            String number = matcher.group(1);
            String suffix = matcher.group(2);

            String result = number;
            if (suffix != null) {
                result += suffix;
            }
            tokens.add(result);
        }

        // The text after " for " names the memory type; a trailing " from" is removed.
        pattern = Pattern.compile("(?:\\sfor\\s)(.*)(?:.*)");
        matcher = pattern.matcher(line);

        if (matcher.find()) {
            tokens.add(matcher.group(1).trim().replace(" from", ""));
        }

        // type= is matched greedily up to the last '#', and any '#' still left after trimming is
        // cut off, so only the type name remains.
        pattern = Pattern.compile("(?:type=)(.*)(?:#)");
        matcher = pattern.matcher(line);

        if (matcher.find()) {
            String m=  matcher.group(1).trim();
            int idx = m.indexOf('#');
            if (idx > 0) {
                tokens.add(m.substring(0, idx).trim());
            } else {
                tokens.add(m);
            }
        }

        // The digits after " #" are the count token.
        pattern = Pattern.compile("(?:\\s#)([0-9]+)");
        matcher = pattern.matcher(line);

        if (matcher.find()) {
            tokens.add(matcher.group(1));
        }

        // One token means no size, type or count was found. DETAILS and MALLOC_END move to
        // MALLOC_STACK, each mmap state to its stack state, and any other state, including the
        // stack states, stays as it is.
        if (tokens.size() == 1) {
            switch (state.getState()) {
            case MMAP_RESERVED:
                state.setState(State.MMAP_RESERVED_STACK);
                break;
            case MMAP_BOTH:
                state.setState(State.MMAP_BOTH_STACK);
                break;
            case MMAP_COMMITED:
                state.setState(State.MMAP_COMMITED_STACK);
                break;
            case DETAILS:
                state.setState(State.MALLOC_STACK);
                break;
            case MALLOC_END:
                state.setState(State.MALLOC_STACK);
                break;
            default:
                break;
            }
            // The bracket token is replaced by the whole line, which getLogRecordsImpl stores as
            // the frame.
            tokens.remove(0);
            tokens.add(line);
        }

        return tokens;
    }
}

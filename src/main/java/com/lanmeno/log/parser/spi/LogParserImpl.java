package com.lanmeno.log.parser.spi;

import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.utils.ProgressModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * A parser of one log type. The parse loop reads the log line by line: the subclass splits each
 * line into its time and data, then turns the data into records, which go into the model.
 *
 * @param <S> the state the subclass keeps while parsing
 */
public abstract class LogParserImpl<S extends ParserState> {

    /**
     * Lines between two updates of the progress.
     */
    private static final int PROGRESS_STEP = 1000;

    protected final InstanceContent ic = new InstanceContent();
    protected final S state;
    protected final LogModel model;

    private final Lookup lookup = new AbstractLookup(ic);
    private final List<LogStreamHandler> streamHandlers = new ArrayList<>();
    private final List<Predicate<ParserException>> exceptionHandlers = new ArrayList<>();

    /**
     * The model, the state and the state's time model are in the lookup from the start, so parsers
     * of single record types can find them.
     */
    protected LogParserImpl(LogModel model, S state) {
        this.model = model;
        this.state = state;
        ic.add(model);
        ic.add(state);
        ic.add(state.getLogTimeModel());
    }

    public Lookup getLookup() {
        return lookup;
    }

    public LogModel getModel() {
        return model;
    }

    /**
     * @return the line with its timestamps; never null
     */
    protected abstract LogLineWithTime parseLogLineImpl(CharSequence line) throws ParserException;

    /**
     * @return the records of the data of a line, or null if the line gives none
     */
    protected abstract List<? extends LogRecord> getLogRecordsImpl(String data) throws ParserException;

    /**
     * Called once the whole log has been read, or reading stopped.
     */
    public void teardown() {
    }

    public void addStreamHandler(LogStreamHandler handler) {
        streamHandlers.add(handler);
    }

    public void addParserExceptionHandler(Predicate<ParserException> handler) {
        exceptionHandlers.add(handler);
    }

    /**
     * Reads the whole log into the model. A line that fails to parse goes to the exception
     * handlers; parsing stops when one of them returns false.
     *
     * @return the opened log, holding this parser's lookup
     * @throws LogOpenCancelledException when the progress is cancelled
     */
    public LogFile parse(ProgressModel progress) throws IOException {
        final List<LogStreamHandler> handlers = new ArrayList<>(streamHandlers);
        final long size = Math.max(1, model.getLogSize());
        long charsRead = 0;
        int lineNumber = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(model.newInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                charsRead += line.length() + 1;

                for (Iterator<LogStreamHandler> it = handlers.iterator(); it.hasNext();) {
                    try {
                        if (!it.next().processLine(lineNumber, line)) {
                            it.remove();
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(LogParserImpl.class.getName()).log(Level.WARNING, "Stream handler failed at line " + lineNumber, ex);
                        it.remove();
                    }
                }

                state.setCurrentLine(lineNumber, line);
                try {
                    final LogLineWithTime logLineWithTime = parseLogLineImpl(line);
                    final List<? extends LogRecord> records = getLogRecordsImpl(logLineWithTime.getData());
                    if (records != null) {
                        addRecords(records, lineNumber, logLineWithTime.getRelativeTimestamp());
                    }
                } catch (RuntimeException ex) {
                    final ParserException pex = (ex instanceof ParserException && ((ParserException) ex).getLineNumber() > 0)
                            ? (ParserException) ex
                            : new ParserException(lineNumber, line, ex);
                    if (!exceptionHandlers.stream().allMatch(h -> h.test(pex))) {
                        break;
                    }
                }

                if (lineNumber % PROGRESS_STEP == 0) {
                    progress.setProgress(Math.min(1.0, (double) charsRead / size));
                    if (progress.isCanceled()) {
                        throw new LogOpenCancelledException(model.getPaths().get(0));
                    }
                }
            }
        } finally {
            teardown();
        }

        progress.setProgress(1.0);
        return new LogFile(ic, lookup);
    }

    /**
     * Puts the records of a line into the model; the parse loop does so for each line, a parser
     * may do so for lines it reads again later.
     */
    public void addRecords(List<? extends LogRecord> records, int lineNumber, RelativeTimestamp relativeTimestamp) {
        final LogApiPackageAccessor accessor = LogApiPackageAccessor.getInstance();
        final LogTimeModel timeModel = state.getLogTimeModel();
        for (LogRecord record : records) {
            accessor.setRecordLineNumberAndRelativeLogTimestamp(record, lineNumber, relativeTimestamp);
            accessor.addRecordToLogRecordsMap(model.getRecordsMap(), record);
            timeModel.processRelativeTimestamp(record.getEventRawRelativeTimestamp());
        }
    }
}

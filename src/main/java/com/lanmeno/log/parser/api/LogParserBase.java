package com.lanmeno.log.parser.api;

import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.spi.LogParserImpl;
import com.lanmeno.log.parser.spi.LogStreamHandler;
import com.lanmeno.log.parser.spi.ParserFactory;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.utils.ProgressModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * The parser as the front ends use it, over the implementation a factory created.
 */
public class LogParserBase implements LogParser {

    private final LogParserImpl<?> impl;

    private LogParserBase(LogParserImpl<?> impl) {
        this.impl = impl;
    }

    /**
     * Asks the factories whose signatures the head of the file matches, the most confident first.
     *
     * @return the parser of the first factory that can open the file, or null
     */
    public static LogParserBase getParserFor(Path path, UserInteractionHandler ui) throws IOException {
        for (ParserFactory<?> factory : ParserFactory.getFactoriesFor(path)) {
            final LogParserImpl<?> impl = factory.createParser(path, ui);
            if (impl != null) {
                return wrapParserImpl(impl);
            }
        }
        return null;
    }

    public static LogParserBase wrapParserImpl(LogParserImpl<?> impl) {
        return new LogParserBase(impl);
    }

    public LogModel getModel() {
        return impl.getModel();
    }

    /**
     * The handler sees every line of the log before it is parsed.
     */
    public void addStreamHandler(LogStreamHandler handler) {
        impl.addStreamHandler(handler);
    }

    @Override
    public void addParserExceptionHandler(Predicate<ParserException> handler) {
        impl.addParserExceptionHandler(handler);
    }

    /**
     * @throws com.lanmeno.log.parser.spi.LogOpenCancelledException when the progress is cancelled
     */
    @Override
    public LogFile parse(ProgressModel progress) throws IOException {
        return impl.parse(progress);
    }
}

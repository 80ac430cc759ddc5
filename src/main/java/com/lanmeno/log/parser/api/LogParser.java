package com.lanmeno.log.parser.api;

import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.utils.ProgressModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Parses one log into a LogFile.
 */
public interface LogParser {

    /**
     * @return a parser from the first factory that recognises the file and can open it, or null
     */
    static LogParser getParserFor(Path path, UserInteractionHandler ui) throws IOException {
        return LogParserBase.getParserFor(path, ui);
    }

    /**
     * The handler is told of each line that fails to parse; when it returns false, parsing stops.
     */
    void addParserExceptionHandler(Predicate<ParserException> handler);

    LogFile parse(ProgressModel progress) throws IOException;
}

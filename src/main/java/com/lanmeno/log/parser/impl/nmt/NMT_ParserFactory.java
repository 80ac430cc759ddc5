package com.lanmeno.log.parser.impl.nmt;

import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.parser.spi.ParserFactory;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.parser.support.SingleFileLogModel;

import java.nio.file.Path;

/**
 * Opens the native memory report a VM prints on request (summary or detail), recognised by its
 * "Native Memory Tracking:" line.
 */
public final class NMT_ParserFactory extends ParserFactory<NMT_LogParser> {

    public NMT_ParserFactory() {
        super(Confidence.HIGH, new String[][] { { "Native Memory Tracking:" } });
    }

    @Override
    public String getDisplayName() {
        return LogModelType.C4_NMT.getFriendlyName();
    }

    @Override
    public NMT_LogParser createParser(Path path, UserInteractionHandler ui) {
        return new NMT_LogParser(new SingleFileLogModel(LogModelType.C4_NMT.getModelId(), path));
    }
}

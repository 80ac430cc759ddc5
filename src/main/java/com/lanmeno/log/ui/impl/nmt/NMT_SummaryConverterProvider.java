package com.lanmeno.log.ui.impl.nmt;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.parser.impl.nmt.NMT_Summary;

/**
 * NMT component of the summary tab: the totals and each part of the summary of an NMT log, with
 * the figures the log prints for them.
 */
public final class NMT_SummaryConverterProvider implements LogSummaryToUIModelConverterProvider {

    @Override
    public boolean canCreateConverter() {
        return null != Context.lookup(NMT_Summary.class);
    }

    @Override
    public LogSummaryToUIModelConverter createConverter() {
        return new Converter();
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static class Converter extends LogSummaryToUIModelConverter {
        /**
         * Resolved when the converter is built, so it reflects Context at that moment.
         */
        private final NMT_Summary s = Context.lookup(NMT_Summary.class);

        @Override
        public void convertImpl(LogSummaryToUIModelConverter.Callback cb) {
            cb.addSection("Native Memory Total");
            addPart(cb, "Total", s.totalMem, s.totalMalloc, s.totalMmap);

            cb.addSection("Native Memory by Part");
            addPart(cb, "Java Heap", s.heapMem, s.heapMmap);
            addPart(cb, "Class", s.classMem, s.classNum, s.classData, s.classMalloc, s.classMmap);
            addPart(cb, "Thread", s.threadMem, s.threadNum, s.threadStack, s.threadMalloc, s.threadArena);
            addPart(cb, "Code", s.codeMem, s.codeMalloc, s.codeMmap);
            addPart(cb, "GC", s.gcMem, s.gcMalloc, s.gcMmap);
            addPart(cb, "Compiler", s.compilerMem, s.compilerMalloc, s.compilerArena);
            addPart(cb, "Compiler Runtime", s.compilerRunMem, s.compilerRunMalloc);
            addPart(cb, "Internal", s.internalMem, s.internalMalloc, s.internalMmap);
            addPart(cb, "Other", s.otherMem, s.otherMalloc);
            addPart(cb, "Symbol", s.symbolMem, s.symbolMalloc, s.symbolArena);
            addPart(cb, "Native Memory Tracking", s.nmtMem, s.nmtMalloc, s.nmtOverhead);
            addPart(cb, "Arena Chunk", s.arenaMem, s.arenaMalloc);
            addPart(cb, "Tracing", s.tracingMem, s.tracingMalloc);
            addPart(cb, "Logging", s.loggingMem, s.loggingMalloc);
            addPart(cb, "Arguments", s.argumentsMem, s.argumentsMalloc);
            addPart(cb, "Module", s.moduleMem, s.moduleMalloc);
            addPart(cb, "Synchronization", s.syncMem, s.syncMalloc);
        }

        /**
         * A part the log does not list (no reserved and committed figure) adds no row. Its other
         * figures follow on rows of their own, each as the log prints it, e.g. "malloc=76KB #584".
         */
        private static void addPart(LogSummaryToUIModelConverter.Callback cb, String name, String memory, String... figures) {
            if (memory == null) {
                return;
            }
            cb.addValue(name, memory);
            for (String figure : figures) {
                cb.addValueIfPresent("", figure);
            }
        }
    }
}

package com.lanmeno.log.parser.impl.support;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Gathers a log's summary figures from its lines. Each extractor sees every line until it reports
 * that it has what it needs; the lines stop being read once the done condition holds or no
 * extractor is left.
 */
public final class SummarySupport {

    private final Predicate<CharSequence> done;
    private final List<Predicate<CharSequence>> extractors = new ArrayList<>();
    private boolean finished;

    /**
     * @param done true for the line at which the summary is over
     */
    public SummarySupport(Predicate<CharSequence> done) {
        this.done = done;
    }

    /**
     * @param extractor takes the figures it wants from a line; true when it needs no more lines
     */
    public void addExtractor(Predicate<CharSequence> extractor) {
        extractors.add(extractor);
    }

    public void process(CharSequence line) {
        if (finished || done.test(line)) {
            finished = true;
            return;
        }
        for (Iterator<Predicate<CharSequence>> it = extractors.iterator(); it.hasNext();) {
            if (it.next().test(line)) {
                it.remove();
            }
        }
        finished = extractors.isEmpty();
    }
}

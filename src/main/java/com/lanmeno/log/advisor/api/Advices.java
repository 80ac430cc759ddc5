package com.lanmeno.log.advisor.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The checks of a log, each giving advice, or none, for a range of time of the log.
 */
public final class Advices {

    @FunctionalInterface
    public interface Check {

        /**
         * @param rangeStart start of the range, in seconds since the log start
         * @param rangeEnd end of the range, in seconds since the log start
         */
        Optional<Advice> apply(long rangeStart, long rangeEnd);
    }

    private final List<Check> checks = new ArrayList<>();

    public void add(Check check) {
        checks.add(check);
    }

    /**
     * @return the advice of the checks, in the order the checks were added
     */
    public List<Advice> evaluate(long rangeStart, long rangeEnd) {
        final List<Advice> result = new ArrayList<>();
        for (Check check : checks) {
            check.apply(rangeStart, rangeEnd).ifPresent(result::add);
        }
        return result;
    }
}

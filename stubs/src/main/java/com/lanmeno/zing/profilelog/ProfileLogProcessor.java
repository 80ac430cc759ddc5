/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing.profilelog;

/**
 * Takes the records of an RN profile log, one by one, in the order of the log.
 */
@FunctionalInterface
public interface ProfileLogProcessor {

    void process(ProfileLogRecord record);

    /**
     * @return a processor that gives each record to all the processors, in their order
     */
    static ProfileLogProcessor compositeOf(ProfileLogProcessor... processors) {
        return record -> {
            for (ProfileLogProcessor processor : processors) {
                processor.process(record);
            }
        };
    }
}

/*
 * Checks LogModelType.hasIncompatibleLogs on lists of log types. A single C4 passes, and so does
 * C4 beside READY_NOW, PRINT_COMPILATION and two METRICS. Two C4, C4 with C4_NMT, and UNKNOWN with
 * G1 are flagged, while two C4_NMT are not.
 */
package com.lanmeno.log.model.api;

import static com.lanmeno.log.model.api.LogModelType.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogModelTypeTest {

    @Test
    void logsOfOneGroupMixButSingletonsAndOtherGroupsDoNot() {
        assertFalse(hasIncompatibleLogs(List.of(C4)));
        assertFalse(hasIncompatibleLogs(List.of(C4, READY_NOW, PRINT_COMPILATION, METRICS, METRICS)));
        assertTrue(hasIncompatibleLogs(List.of(C4, C4)));
        assertTrue(hasIncompatibleLogs(List.of(C4, C4_NMT)));
        assertFalse(hasIncompatibleLogs(List.of(C4_NMT, C4_NMT)));
        assertTrue(hasIncompatibleLogs(List.of(UNKNOWN, G1)));
    }
}

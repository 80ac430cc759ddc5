package com.lanmeno.log.constants;

import java.util.Locale;
import java.util.Map;

/**
 * What the "CPU part" number of an ARM processor (as /proc/cpuinfo shows it) tells.
 */
public final class CPUDetails {

    private CPUDetails() {
    }

    /**
     * The Graviton generations, by the part number of their ARM core.
     */
    public static final class GravitonSeries {

        private static final Map<String, String> SERIES = Map.of(
                "0xd08", "Graviton (Cortex-A72)",
                "0xd0c", "Graviton2 (Neoverse N1)",
                "0xd40", "Graviton3 (Neoverse V1)",
                "0xd4f", "Graviton4 (Neoverse V2)");

        private GravitonSeries() {
        }

        /**
         * @return null for a part that is not a Graviton core
         */
        public static String get(String partNumber) {
            return SERIES.get(partNumber.trim().toLowerCase(Locale.ROOT));
        }
    }
}

package com.lanmeno.log.constants;

import java.util.Locale;
import java.util.Map;

/**
 * What the "CPU part" number of a processor (as /proc/cpuinfo shows it) tells.
 */
public final class CPUDetails {

    private CPUDetails() {
    }

    /**
     * The generations of the series the class is named after, by the part number of their core.
     */
    public static final class GravitonSeries {

        private static final Map<String, String> SERIES = Map.of(
                "0xd08", "Graviton",
                "0xd0c", "Graviton2",
                "0xd40", "Graviton3",
                "0xd4f", "Graviton4");

        private GravitonSeries() {
        }

        /**
         * @return null for a part that is not a core of the series
         */
        public static String get(String partNumber) {
            return SERIES.get(partNumber.trim().toLowerCase(Locale.ROOT));
        }
    }
}

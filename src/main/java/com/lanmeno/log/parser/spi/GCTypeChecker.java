package com.lanmeno.log.parser.spi;

import com.lanmeno.log.gctoolkitInterface.general.GC_TYPE;
import com.microsoft.gctoolkit.io.SingleGCLogFile;
import com.microsoft.gctoolkit.jvm.Diary;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells which collector wrote an OpenJDK GC log, from what the GC log library reads in its head.
 */
public final class GCTypeChecker {

    private GCTypeChecker() {
    }

    /**
     * @return the collector, or UNKNOWN if the file is not an OpenJDK GC log
     */
    public static GC_TYPE identifyGCType(Path path) {
        try {
            final Diary diary = new SingleGCLogFile(path).diary();
            if (diary.isG1GC()) {
                return GC_TYPE.G1;
            } else if (diary.isZGC()) {
                return GC_TYPE.ZGC;
            } else if (diary.isShenandoah()) {
                return GC_TYPE.SHENANDOAH;
            } else if (diary.isCMS() || diary.isParNew()) {
                return GC_TYPE.CMS;
            } else if (diary.isPSYoung() || diary.isPSOldGen()) {
                return GC_TYPE.PGC;
            } else if (diary.isDefNew() || diary.isSerialFull()) {
                return GC_TYPE.SERIAL;
            }
        } catch (Exception | LinkageError ex) {
            Logger.getLogger(GCTypeChecker.class.getName()).log(Level.FINE, "Not an OpenJDK GC log: " + path, ex);
        }
        return GC_TYPE.UNKNOWN;
    }
}

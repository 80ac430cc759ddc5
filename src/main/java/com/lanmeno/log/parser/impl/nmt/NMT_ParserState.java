package com.lanmeno.log.parser.impl.nmt;

import com.lanmeno.log.parser.impl.nmt.records.NMT_LogRecord;
import com.lanmeno.log.parser.spi.ParserState;

import java.util.ArrayList;
import java.util.List;

/**
 * What the NMT parser knows while it reads a log: the section and part it is in, the virtual
 * memory record being read and the stack frames of the malloc site being read.
 */
public final class NMT_ParserState extends ParserState {

    private JVM_Part jvmPart = JVM_Part.UNDEFINED;
    private State state = State.UNDEFINED;
    private NMT_LogRecord lastRecord;
    private NMT_LogRecord lastCommited;
    private final List<String> savedMallocs = new ArrayList<>();

    public JVM_Part getJvmPart() {
        return jvmPart;
    }

    public void setJvmPart(JVM_Part jvmPart) {
        this.jvmPart = jvmPart;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * @return the reserved region being read, or null
     */
    public NMT_LogRecord getLastRecord() {
        return lastRecord;
    }

    public void setLastRecord(NMT_LogRecord lastRecord) {
        this.lastRecord = lastRecord;
    }

    /**
     * @return the committed region of the reserved one being read, or null
     */
    public NMT_LogRecord getLastCommited() {
        return lastCommited;
    }

    public void setLastCommited(NMT_LogRecord lastCommited) {
        this.lastCommited = lastCommited;
    }

    /**
     * Keeps a stack frame of the malloc site whose size line is yet to come.
     */
    public void addMalloc(String frame) {
        savedMallocs.add(frame);
    }

    public List<String> getSavedMallocs() {
        return savedMallocs;
    }

    public void clearSavedMallocs() {
        savedMallocs.clear();
    }
}

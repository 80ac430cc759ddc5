package com.lanmeno.jvm;

import com.lanmeno.jvm.time.VmTime;

/**
 * Something that happened in a VM, at a time of that VM.
 */
public interface VmEvent {

    VmTime time();
}

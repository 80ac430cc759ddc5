/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing.profilelog;

import com.lanmeno.jvm.MemoryAddress;
import com.lanmeno.jvm.Opcode;
import com.lanmeno.jvm.ThreadId;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.deopt.DeoptAction;
import com.lanmeno.jvm.deopt.DeoptReason;
import com.lanmeno.jvm.deopt.StackFrame;
import com.lanmeno.jvm.deopt.UncommonTrapBuilder;
import com.lanmeno.jvm.deopt.UncommonTrapId;
import com.lanmeno.jvm.method.ByteCodeIndex;
import com.lanmeno.jvm.method.PersistentMethodId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the uncommon traps by id from the UncommonTrap records:
 * "UncommonTrap &lt;time&gt; id=3 compile=7 method=100 reason=null_check action=reprofile thread=12
 * address=0x7f001000 frames=100=5(182),101=17(182)". Action, thread, address and frames may be
 * left out; each frame is methodId=bci(opcode), the trapping frame first.
 */
public final class UncommonTrapModelBuilder implements ProfileLogProcessor {

    private static final Pattern FRAME = Pattern.compile("(\\d+)=(\\d+)\\((\\d+)\\)");

    private final Map<UncommonTrapId, UncommonTrapBuilder> trapById;

    public UncommonTrapModelBuilder(Map<UncommonTrapId, UncommonTrapBuilder> trapById) {
        this.trapById = trapById;
    }

    @Override
    public void process(ProfileLogRecord record) {
        if (!"UncommonTrap".equals(record.getName())) {
            return;
        }
        final String reason = record.get("reason");
        final UncommonTrapBuilder trap = trapById.computeIfAbsent(UncommonTrapId.of(record.getInt("id")), UncommonTrapBuilder::new)
                .setTime(record.getTime())
                .setCompilationId(CompilationId.of(record.getInt("compile")))
                .setMethodId(PersistentMethodId.of(record.getLong("method")))
                .setReasonStr(reason)
                .setReason(DeoptReason.fromVmNameOrUnknown(reason));
        if (record.getOrNull("action") != null) {
            trap.setAction(DeoptAction.of(record.get("action")));
        }
        if (record.getOrNull("thread") != null) {
            trap.setThreadId(ThreadId.of(record.getInt("thread")));
        }
        if (record.getOrNull("address") != null) {
            trap.setAddress(MemoryAddress.of(record.getLong("address")));
        }
        final List<StackFrame> frames = new ArrayList<>();
        final Matcher m = FRAME.matcher(record.getOrNull("frames") == null ? "" : record.get("frames"));
        while (m.find()) {
            frames.add(new StackFrame(PersistentMethodId.of(Long.parseLong(m.group(1))), null,
                    ByteCodeIndex.of(Integer.parseInt(m.group(2))), Opcode.byCode(Integer.parseInt(m.group(3)))));
        }
        trap.setFrameRepacks(frames);
    }
}

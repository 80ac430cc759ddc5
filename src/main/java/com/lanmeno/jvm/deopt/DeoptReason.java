package com.lanmeno.jvm.deopt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum DeoptReason {
    UNKNOWN("unknown"),

    BAD("BAD"),

    DEOPT("deoptimization"),

    UNLOADED("unloaded"),

    UNREACHED("unreached"),

    UNREACHED_IF("unreached_if"),

    UNREACHED_CALL("unreached_call"),

    ATHROW("athrow"),

    NULL_CHECK("null_check"),

    DIV0_CHECK("div0_check"),

    RANGE_CHECK("range_check"),

    RANGE_CHECK_WIDENED("range_check_widened"),

    CAST_CHECK("cast_check"),

    UNHANDLED("unhandled"),

    ARRAY_STORE_CHECK("array_store_check"),

    UNINITIALIZED("uninitialized"),

    UNLOADED_ARRAY_CLASS("unloaded_array_class"),

    UNEXPECTED_KLASS("unexpected_klass"),

    UNEXPECTED_KLASS_MONO("unexpected_klass_mono"),

    UNEXPECTED_KLASS_BI("unexpected_klass_bi"),

    UNEXPECTED_KLASS_TRI("unexpected_klass_tri"),

    UNEXPECTED_NULL_CAST("unexpected_null_cast"),

    INTRINSIC_CHECK("intrinsic_check"),

    INSTALL_ASYNC_EX("install_async_ex"),

    NEW_EXCEPTION("new_exception"),

    JVMTI("jvmti"),

    STATIC_IN_CLINIT("static_in_clinit"),

    /**
     * A true second argument sets classifyIgnore, which leaves the reason out of
     * classificationReasons.
     */
    STUCK_IN_LOOP("stuck_in_loop", true),

    FAST_INTRINSIC_CHECK("Reason_fast_intrinsic_check"),

    C1_PATCH_VOLATILE_FIELD("c1_patch_volatile_field"),

    TOO_MANY_COMPILES("too_many_compiles", true),

    UNCOUNTED_LOOP_SPECULATION("uncounted_loop_speculation_failed"),

    DEOPT_A_LOT("deopt_a_lot", true),

    DEOPT_NOW("deopt now", true),

    DEOPT_C1_NOW("deopt c1 now", true),

    DEOPT_C2_NOW("deopt c2 now", true);

    /**
     * Return the DeoptReason corresponding to the VM name or null
     * if no match exists.
     *
     * <p>If the reason is unknown and the VM is expected to report new reasons,
     * consider using {@link #fromVmNameOrUnknown} instead.
     *
     * @param vmName short name used by the VM
     * @return null if no matching reason, otherwise the matching reason
     */
    private static DeoptReason fromVmNameImpl(String vmName) {
        // Linear, case-sensitive scan in declaration order, so vmName values must stay unique or
        // later duplicates are unreachable. A null vmName matches nothing and yields null.
        for (DeoptReason reason : values()) {
            if (reason.vmName.equals(vmName)) {
                return reason;
            }
        }
        return null;
    }

    /**
     * Return the DeoptReason corresponding to the VM name.
     *
     * @param vmName short name used by the VM
     * @return the matching reason
     * @throws IllegalArgumentException if reason not known
     */
    public static DeoptReason fromVmName(String vmName) {
        DeoptReason reason = fromVmNameImpl(vmName);
        if (reason == null) {
            throw new IllegalArgumentException("Unknown deopt reason: " + vmName);
        }
        return reason;
    }

    /**
     * Return the DeoptReason corresponding to the VM name, returning
     * {@link DeoptReason#UNKNOWN} if not known.
     *
     * @param vmName short name used by the VM
     * @return never null, the matching reason, or {@link DeoptReason#UNKNOWN} if unknown
     * @see #fromVmName
     */
    public static DeoptReason fromVmNameOrUnknown(String vmName) {
        DeoptReason reason = fromVmNameImpl(vmName);
        // The literal name "unknown" also maps to UNKNOWN, so callers cannot tell it apart from an
        // unrecognised name.
        return reason == null ? UNKNOWN : reason;
    }

    /**
     * DeoptReasons to be used in deopt classification.
     *
     * <p>Only includes reasons that should be used in deopt classification.
     *
     * @see #classifyIgnore
     */
    public static List<? extends DeoptReason> classificationReasons() {
        // Result keeps declaration order and is a fresh list on every call.
        DeoptReason[] allReasons = values();
        ArrayList<DeoptReason> classificationReasons =
            new ArrayList<>(allReasons.length);
        for (DeoptReason reason : allReasons) {
            if (!reason.classifyIgnore) {
                classificationReasons.add(reason);
            }
        }
        // Read-only so callers cannot change the classification set.
        return Collections.unmodifiableList(classificationReasons);
    }


    /**
     * VM name used by JVM traps and deopt diagnostic
     */
    public final String vmName;

    /**
     * If this reason code should be ignored when assigning cause/disposition
     */
    public final boolean classifyIgnore;

    /**
     * Reasons declared with one argument take part in classification.
     */
    private DeoptReason(String vmName) {
        this(vmName, false);
    }

    private DeoptReason(String vmName, boolean ignore) {
        this.vmName = vmName;
        this.classifyIgnore = ignore;
    }

    /**
     * Returns vmName, so the printed form feeds straight back into fromVmName.
     */
    @Override
    public final String toString() {
        return vmName;
    }
}

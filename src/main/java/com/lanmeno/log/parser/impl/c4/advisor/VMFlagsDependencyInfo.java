/*
 * Turns a raw JVM command line into a normalised list of -X flag names and reports which companion
 * flags a given flag needs but lacks. create splits and normalises the string once; the list and a
 * hash set built from it are then read-only. getMissingDependentsFor checks a flag against two
 * rule tables in the nested knowledge base, an "at least one of" group first and then strict
 * dependents, and looks up each candidate (or its alias) in the set. Flags are compared as plain
 * strings, so callers and table entries must both use the trimmed "name=" form that
 * fetchVMArgumentsAsList produces.
 */
package com.lanmeno.log.parser.impl.c4.advisor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class VMFlagsDependencyInfo {
    private final List<String> vmFlagsOnCmdLine;
    private final Set<String> vmFlagsOnCmdLineSet; // used for O(1) lookups

    /**
     * The set mirrors the list so that presence checks in getMissingDependentsFor do not scan the
     * list; duplicate flags stay in the list but collapse in the set.
     */
    private VMFlagsDependencyInfo(List<String> vmFlagsOnCmdLine) {
        this.vmFlagsOnCmdLine = Collections.unmodifiableList(vmFlagsOnCmdLine);
        vmFlagsOnCmdLineSet = new HashSet<>(vmFlagsOnCmdLine);
    }

    /**
     * A null, empty or all-blank string gives an empty flag list rather than failing.
     */
    public static VMFlagsDependencyInfo create(String vmFlagsOnCommandLine) {
        List<String> jvmArgumentsList = (vmFlagsOnCommandLine == null || vmFlagsOnCommandLine.trim().isEmpty()) ?
                Collections.emptyList() : fetchVMArgumentsAsList(vmFlagsOnCommandLine);
        return new VMFlagsDependencyInfo(jvmArgumentsList);
    }

    /**
     * The leading space lets the first flag be split like the rest. The split consumes each dash,
     * so the map adds it back. The lookahead stops a space followed by a negative number from
     * starting a new flag. Values after '=' are dropped so that flags compare by name only. For
     * example, "-Xmx4g -XX:CompilerWarmupPeriodSeconds=30 -verbose" yields [-Xmx4g,
     * -XX:CompilerWarmupPeriodSeconds=], and the empty piece before the first dash becomes "-",
     * which the -X filter removes.
     */
    private static List<String> fetchVMArgumentsAsList(String vmFlags) {
        return Arrays.stream((' ' + vmFlags.trim()).split(" +-(?!\\d)"))
                .map(flag -> '-' + flag)
                .map(flag -> flag.replaceAll("=.*", "="))
                .filter(flag -> flag.startsWith("-X"))
                .collect(Collectors.toList());
    }

    public List<String> getVMFlagsOnCmdLineAsList() {
        return vmFlagsOnCmdLine;
    }

    /**
     * If a VM flag has a group of dependent flags then at least one of those flags is required.
     * As a result
     * 1. If none of the group's flags are present, all of them are returned as one or-separated list.
     * 2. Otherwise, the flags it strictly depends on that are missing are returned.
     */
    public List<String> getMissingDependentsFor(String inputVMFlag) {
        List<String> anyMatchingDependents = VMFlagKnowledgeBase.getAnyMatchingDependentsOf(inputVMFlag);
        // If the command line holds only -XX:CompilerWarmupPeriodSeconds=, neither group member is
        // present, so the whole group comes back and prints as "[-XX:CompilerWarmupExtraThreads=
        // or -XX:CompilerTier2BudgetingWarmupCPUPercent=]". A satisfied or empty group falls
        // through to the strict check.
        if (!anyMatchingDependents.isEmpty()
                && anyMatchingDependents.stream().noneMatch(this::isInputVMFlagOrItsAliasPresentOnCommandLine)) {
            return DecorateListToString.orSeparated(anyMatchingDependents);
        }

        return VMFlagKnowledgeBase.getDependentsOf(inputVMFlag)
                .stream()
                .filter(Predicate.not(this::isInputVMFlagOrItsAliasPresentOnCommandLine))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * VM_FLAG_ALIAS is empty, so in practice only an exact string match on the normalised flag
     * counts as present.
     */
    private boolean isInputVMFlagOrItsAliasPresentOnCommandLine(String inputVMFlag) {
        return vmFlagsOnCmdLineSet.contains(inputVMFlag) || VMFlagKnowledgeBase.getAliasOf(inputVMFlag).stream().anyMatch(vmFlagsOnCmdLineSet::contains);
    }

    static final class VMFlagKnowledgeBase {

        /**
         * Keys and values end in '=' where the flag takes a value, matching the stripped form
         * built by fetchVMArgumentsAsList.
         */
        private final static Map<String, List<String>> VM_FLAG_DEPENDENTS = Map.of(
                "-XX:CompilerTier2BudgetingCPUPercent=", List.of("-XX:+EnableTier2CompilerBudgeting"),
                "-XX:CompilerTier2BudgetingWarmupCPUPercent=", List.of("-XX:+EnableTier2CompilerBudgeting"),
                "-XX:CompilerTier2BudgetWindowDurationMs=", List.of("-XX:+EnableTier2CompilerBudgeting")
        );

        private final static Map<String, List<String>> VM_FLAG_DEPENDENCY_ANY = Map.of(
                "-XX:CompilerWarmupPeriodSeconds=", List.of("-XX:CompilerWarmupExtraThreads=", "-XX:CompilerTier2BudgetingWarmupCPUPercent=")
        );

        private static final Map<String, List<String>> VM_FLAG_ALIAS = Map.of();

        private VMFlagKnowledgeBase() {

        }

        public static List<String> getAliasOf(String inputVMFlag) {
            return Collections.unmodifiableList(VM_FLAG_ALIAS.getOrDefault(inputVMFlag, Collections.emptyList()));
        }

        public static List<String> getDependentsOf(String inputVMFlag) {
            return Collections.unmodifiableList(VM_FLAG_DEPENDENTS.getOrDefault(inputVMFlag, Collections.emptyList()));
        }

        public static List<String> getAnyMatchingDependentsOf(String inputVMFlag) {
            return Collections.unmodifiableList(VM_FLAG_DEPENDENCY_ANY.getOrDefault(inputVMFlag, Collections.emptyList()));
        }
    }

    private static final class DecorateListToString {
        public static List<String> orSeparated(List<String> anyMatchingDependents) {
            // An anonymous ArrayList subclass keeps normal list behaviour for callers and changes
            // only how the group prints.
            return new ArrayList<String>(anyMatchingDependents) {
                @Override
                public String toString() {
                    return "[" + String.join(" or ", this) + "]";
                }
            };
        }
    }
}

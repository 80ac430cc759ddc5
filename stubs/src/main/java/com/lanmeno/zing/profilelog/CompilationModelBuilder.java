/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing.profilelog;

import com.lanmeno.jvm.compile.CompilationBuilder;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.method.PersistentMethodId;

import java.util.Map;

/**
 * Fills the compilations by id from the Compilation records:
 * "Compilation &lt;time&gt; id=7 method=100 tier=2".
 */
public final class CompilationModelBuilder implements ProfileLogProcessor {

    private final Map<CompilationId, CompilationBuilder> compilationById;

    public CompilationModelBuilder(Map<CompilationId, CompilationBuilder> compilationById) {
        this.compilationById = compilationById;
    }

    @Override
    public void process(ProfileLogRecord record) {
        if ("Compilation".equals(record.getName())) {
            compilationById.computeIfAbsent(CompilationId.of(record.getInt("id")), CompilationBuilder::new)
                    .setMethodId(PersistentMethodId.of(record.getLong("method")))
                    .setTier(record.getInt("tier"));
        }
    }
}

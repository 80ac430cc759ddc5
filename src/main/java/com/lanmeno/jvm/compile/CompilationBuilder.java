package com.lanmeno.jvm.compile;

import com.lanmeno.jvm.method.PersistentMethodId;

import java.util.Objects;

/**
 * Builder for a compilation: its id and, once known, the method it compiles and its tier.
 */
public class CompilationBuilder {
    private final CompilationId id;
    private PersistentMethodId methodId;
    private int tier;

    public CompilationBuilder(CompilationId id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public CompilationId getId() {
        return id;
    }

    public PersistentMethodId getMethodId() {
        return methodId;
    }

    public int getTier() {
        return tier;
    }

    public CompilationBuilder setMethodId(PersistentMethodId methodId) {
        this.methodId = methodId;
        return this;
    }

    public CompilationBuilder setTier(int tier) {
        this.tier = tier;
        return this;
    }
}

/*
 * Holds the parts of a method record, with chained setters that each return the builder itself.
 * The id is fixed and checked non-null at construction. The other fields start null and are filled
 * in as they become known.
 */
package com.lanmeno.jvm.method;

import com.lanmeno.jvm.klass.PersistentKlassId;

import java.util.Objects;

/**
 * Builder for a method: its id and, once known, its klass, name and signature.
 */
public class MethodBuilder {
    private final PersistentMethodId id;
    private PersistentKlassId klassId;
    private String name;
    private String signature;

    public MethodBuilder(PersistentMethodId id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public PersistentMethodId getId() {
        return id;
    }

    public PersistentKlassId getKlassId() {
        return klassId;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public MethodBuilder setKlassId(PersistentKlassId klassId) {
        this.klassId = klassId;
        return this;
    }

    /**
     * Only this setter rejects null, throwing a NullPointerException. The klass id and signature
     * may be set back to null.
     */
    public MethodBuilder setName(String name) {
        this.name = Objects.requireNonNull(name, "name");
        return this;
    }

    public MethodBuilder setSignature(String signature) {
        this.signature = signature;
        return this;
    }
}

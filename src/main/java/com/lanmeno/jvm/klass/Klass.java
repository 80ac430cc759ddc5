package com.lanmeno.jvm.klass;

import com.lanmeno.jvm.klassloader.KlassLoaderId;

import java.util.Objects;

/**
 * A klass of a VM. Only id is required; the other fields stay null until set through
 * KlassBuilder.
 */
public class Klass {
    private final PersistentKlassId id;

    protected PersistentKlassId prevId;
    protected KlassLoaderId definingLoaderId;
    protected KlassLoaderId initiatingLoaderId;
    protected KlassKind kind;
    protected String name;

    public Klass(PersistentKlassId id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public PersistentKlassId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public KlassLoaderId getDefiningLoaderId() {
        return definingLoaderId;
    }

    public KlassKind getKind() {
        return kind;
    }
}

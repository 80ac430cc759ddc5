package com.lanmeno.jvm.klassloader;

import java.util.Objects;

/**
 * Builder for a klass loader: its id and, once known, its name.
 */
public class KlassLoaderBuilder {
    private final KlassLoaderId id;
    private String name;

    public KlassLoaderBuilder(KlassLoaderId id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public KlassLoaderId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public KlassLoaderBuilder setName(String name) {
        this.name = Objects.requireNonNull(name, "name");
        return this;
    }
}

/*
 * Builds a Klass by setting its inherited fields through chainable setters, and derives array
 * klasses from it. A caller registers array builders with a dimension via addPendingArray.
 * processPendingArrays then names each one by prefixing this klass's name with one '[' per
 * dimension, copies the defining loader, and recurses so that arrays registered on an array
 * builder are filled from that array. The name should be set before processing, because fillArray
 * passes the element's getName to setName, which rejects null.
 */
package com.lanmeno.jvm.klass;

import com.lanmeno.jvm.klassloader.KlassLoaderId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builder for a klass. Array klasses registered via {@link #addPendingArray(KlassBuilder, int)}
 * are filled from this klass by {@link #processPendingArrays()}.
 */
public class KlassBuilder extends Klass {

    public KlassBuilder(PersistentKlassId id) {
        super(id);
    }

    public KlassBuilder setPrevId(PersistentKlassId prevId) {
        this.prevId = prevId;
        return this;
    }

    public KlassBuilder setDefiningLoaderId(KlassLoaderId loaderId) {
        this.definingLoaderId = loaderId;
        return this;
    }

    public KlassBuilder setInitiatingLoaderId(KlassLoaderId loaderId) {
        this.initiatingLoaderId = loaderId;
        return this;
    }

    public KlassBuilder setKind(KlassKind kind) {
        this.kind = kind;
        return this;
    }

    public KlassBuilder setName(String name) {
        // Only the name is null-checked; the other setters accept null.
        this.name = Objects.requireNonNull(name, "name");
        return this;
    }

    /**
     * Fills all pending array klasses from this klass, recursively.
     *
     * @return
     *          Current builder.
     */
    public KlassBuilder processPendingArrays() {
        for (PendingArray pendingArray : pendingArrays) {
            // Filling must come before the recursive call, because nested arrays build their names
            // from this array's freshly set name. For example, element Foo with a pending
            // dimension-1 builder gives [Foo, and a dimension-1 builder pending on that one gives
            // [[Foo.
            fillArray(pendingArray.arrayBuilder, this, pendingArray.dimension);
            pendingArray.arrayBuilder.processPendingArrays();
        }
        return this;
    }

    /**
     * @param arrayBuilder
     *          An instance builder to fill.
     * @param elementKlass
     *          An element klass for the array.
     * @param dimension
     *          An array dimensionality.
     */
    public static void fillArray(KlassBuilder arrayBuilder, Klass elementKlass, int dimension) {
        Objects.requireNonNull(arrayBuilder, "arrayBuilder");
        Objects.requireNonNull(elementKlass, "elementKlass");

        // Only the name and defining loader are copied; the initiating loader, kind and previous
        // id of the array builder are left as they were.
        arrayBuilder
                .setName(makeArrayKlassName(elementKlass.getName(), dimension))
                .setDefiningLoaderId(elementKlass.getDefiningLoaderId());
    }

    /**
     * A dimension of 0 or less appends no brackets and returns the element name unchanged, for
     * example ("Foo", 2) gives [[Foo and ("Foo", 0) gives Foo.
     */
    private static String makeArrayKlassName(String elementKlassName, int dimension) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < dimension; i++) {
            sb.append('[');
        }

        return sb.append(elementKlassName).toString();
    }

    /**
     * Nothing is filled until processPendingArrays runs; registering the same builder twice fills
     * it twice.
     */
    public void addPendingArray(KlassBuilder arrayBuilder, int dimension) {
        pendingArrays.add(new PendingArray(arrayBuilder, dimension));
    }

    private final List<PendingArray> pendingArrays = new ArrayList<>();

    private final class PendingArray {
        private final KlassBuilder arrayBuilder;
        private final int dimension;

        public PendingArray(KlassBuilder arrayBuilder, int dimension) {
            this.arrayBuilder = Objects.requireNonNull(arrayBuilder, "arrayBuilder");
            this.dimension = dimension;
        }

        @Override
        public String toString() {
            return "PendingArray{" +
                    "array=" + arrayBuilder +
                    ", dimension=" + dimension +
                    '}';
        }
    }
}

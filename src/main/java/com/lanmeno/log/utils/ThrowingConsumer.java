package com.lanmeno.log.utils;

import java.util.function.Consumer;

/**
 * A consumer that may throw a checked exception; as a plain Consumer it rethrows it wrapped in a
 * RuntimeException.
 */
@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> extends Consumer<T> {

    void throwingAccept(T t) throws E;

    @Override
    default void accept(T t) {
        try {
            throwingAccept(t);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}

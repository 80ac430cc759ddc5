package com.lanmeno.log.utils;

import java.util.function.Function;

/**
 * A function that may throw a checked exception; as a plain Function it rethrows it wrapped in a
 * RuntimeException.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> extends Function<T, R> {

    R throwingApply(T t) throws E;

    @Override
    default R apply(T t) {
        try {
            return throwingApply(t);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}

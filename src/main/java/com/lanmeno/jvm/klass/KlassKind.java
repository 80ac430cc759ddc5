package com.lanmeno.jvm.klass;

/**
 * What a klass describes: a class or interface of its own, or an array of an element klass.
 */
public enum KlassKind {
    INSTANCE,
    ARRAY
}

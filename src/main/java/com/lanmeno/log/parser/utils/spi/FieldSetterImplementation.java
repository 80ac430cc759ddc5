package com.lanmeno.log.parser.utils.spi;

import com.lanmeno.log.parser.support.FieldSetterSupport;

/**
 * A setter of record fields of one more type, found in the default Lookup.
 */
public interface FieldSetterImplementation {

    Class<?> getType();

    FieldSetterSupport.FieldSetter getSetter();
}

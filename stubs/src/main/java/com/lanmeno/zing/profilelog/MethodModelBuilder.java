/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing.profilelog;

import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.method.MethodBuilder;
import com.lanmeno.jvm.method.PersistentMethodId;

import java.util.Map;

/**
 * Fills the methods by id from the Method records:
 * "Method &lt;time&gt; id=100 klass=10 name=bar sig=(I)V".
 */
public final class MethodModelBuilder implements ProfileLogProcessor {

    private final Map<PersistentMethodId, MethodBuilder> methodById;

    public MethodModelBuilder(Map<PersistentMethodId, MethodBuilder> methodById) {
        this.methodById = methodById;
    }

    @Override
    public void process(ProfileLogRecord record) {
        if ("Method".equals(record.getName())) {
            methodById.computeIfAbsent(PersistentMethodId.of(record.getLong("id")), MethodBuilder::new)
                    .setKlassId(PersistentKlassId.of(record.getInt("klass")))
                    .setName(record.get("name"))
                    .setSignature(record.get("sig"));
        }
    }
}

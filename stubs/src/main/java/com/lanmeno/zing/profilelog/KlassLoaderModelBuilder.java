/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing.profilelog;

import com.lanmeno.jvm.klassloader.KlassLoaderBuilder;
import com.lanmeno.jvm.klassloader.KlassLoaderId;

import java.util.Map;

/**
 * Fills the klass loaders by id from the ClassLoader records: "ClassLoader &lt;time&gt; id=1 name=app".
 */
public final class KlassLoaderModelBuilder implements ProfileLogProcessor {

    private final Map<KlassLoaderId, KlassLoaderBuilder> loaderById;

    public KlassLoaderModelBuilder(Map<KlassLoaderId, KlassLoaderBuilder> loaderById) {
        this.loaderById = loaderById;
    }

    @Override
    public void process(ProfileLogRecord record) {
        if ("ClassLoader".equals(record.getName())) {
            loaderById.computeIfAbsent(KlassLoaderId.of(record.getInt("id")), KlassLoaderBuilder::new)
                    .setName(record.get("name"));
        }
    }
}

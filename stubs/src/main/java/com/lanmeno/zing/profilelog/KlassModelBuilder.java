/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing.profilelog;

import com.lanmeno.jvm.klass.KlassBuilder;
import com.lanmeno.jvm.klass.KlassKind;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.klassloader.KlassLoaderId;

import java.util.Map;

/**
 * Fills the klasses by id from the ClassLoad records: a class or interface,
 * "ClassLoad &lt;time&gt; id=10 loader=1 name=com/example/Foo", or an array of an element klass,
 * "ClassLoad &lt;time&gt; id=11 element=10 dimension=1", whose name and loader come from the element
 * once the whole log is read (KlassBuilder.processPendingArrays).
 */
public final class KlassModelBuilder implements ProfileLogProcessor {

    private final Map<PersistentKlassId, KlassBuilder> klassById;

    public KlassModelBuilder(Map<PersistentKlassId, KlassBuilder> klassById) {
        this.klassById = klassById;
    }

    @Override
    public void process(ProfileLogRecord record) {
        if (!"ClassLoad".equals(record.getName())) {
            return;
        }
        final KlassBuilder klass = klassById.computeIfAbsent(PersistentKlassId.of(record.getInt("id")), KlassBuilder::new);
        if (record.getOrNull("element") == null) {
            klass.setKind(KlassKind.INSTANCE)
                    .setDefiningLoaderId(KlassLoaderId.of(record.getInt("loader")))
                    .setName(record.get("name"));
        } else {
            klass.setKind(KlassKind.ARRAY);
            klassById.computeIfAbsent(PersistentKlassId.of(record.getInt("element")), KlassBuilder::new)
                    .addPendingArray(klass, record.getInt("dimension"));
        }
    }
}

package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.records.DeoptstatsRecord;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deoptimizations by reason. The graphs are not declared but built from the columns of the
 * deoptimization records: a column header "reason#column", such as "null_check#Entr", counts the
 * methods of that reason, so each reason gets a graph with a series per column and tier. The
 * records of other builds name other reasons; describe() serves them too.
 */
public class DeoptstatsGraphsDescription extends GraphsDefinitionProvider {

    private static final String CATEGORY = "Deoptimization Statistics";

    /**
     * Between Compiler Statistics (80) and Recompilation Scanner (86).
     */
    private static final int POSITION = 84;

    @Override
    public Collection<? extends GraphDefinition> getGraphsDefinition(LogModel logModel) {
        List<GraphDefinition> result = new ArrayList<>();
        for (GraphsDescription description : describe("C4", DeoptstatsRecord.class)) {
            result.addAll(createDefinitions(logModel, description));
        }
        return result;
    }

    /**
     * One description of the model per source, with a graph per reason in the order of the
     * source's fields. Every source has a "tier" field.
     */
    @SafeVarargs
    public static Iterable<GraphsDescription> describe(String model, Class<? extends LogRecord>... sources) {
        List<GraphsDescription> result = new ArrayList<>();
        for (Class<? extends LogRecord> source : sources) {
            Map<String, List<GraphSeries>> reasons = new LinkedHashMap<>();
            for (Field field : source.getDeclaredFields()) {
                C4_GCLogRecordField column = field.getAnnotation(C4_GCLogRecordField.class);
                int hash = column == null ? -1 : column.header().indexOf('#');
                // Only the counts: the time of a record may be a grouped column too, "end#end(s)".
                if (hash > 0 && LogRecord.getFieldUnits(field) == LogUnits.METHODS) {
                    reasons.computeIfAbsent(column.header().substring(0, hash), r -> new ArrayList<>())
                            .add(annotation(GraphSeries.class, Map.of("source", source, "field", field.getName(),
                                    "distinct_field", "tier", "label", "Tier {dv} " + column.header().substring(hash + 1))));
                }
            }
            List<GraphDescription> graphs = new ArrayList<>();
            reasons.forEach((reason, series) -> graphs.add(annotation(GraphDescription.class, Map.of(
                    "title", "Deoptimizations (" + reason + ")", "position", 10 * (graphs.size() + 1),
                    "units", LogUnits.METHODS, "series", series.toArray(GraphSeries[]::new)))));
            result.add(annotation(GraphsDescription.class, Map.of("model", model, "category", CATEGORY,
                    "position", POSITION, "graphs", graphs.toArray(GraphDescription[]::new))));
        }
        return result;
    }

    /**
     * An annotation of the type whose members answer the values of their names, or their
     * defaults.
     */
    private static <A extends Annotation> A annotation(Class<A> type, Map<String, Object> members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "annotationType":
                    return type;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName() + members;
                default:
                    return members.getOrDefault(method.getName(), method.getDefaultValue());
            }
        }));
    }
}

/*
 * Supplies graph definitions for the four models in ONEJDK_MODELS by reusing chart descriptions
 * declared on shared chart classes and reshaping them. getGraphsDefinition walks CATEGORIES in
 * order and skips any category whose required record type is absent. It adapts each
 * GraphsDescription annotation found on the category's source class. Adapting drops excluded
 * graphs and series and stamps the current model and an optional position, producing dynamic
 * proxies through with. Deopt-stats graphs are added separately, and definitions without data are
 * removed last.
 */
package com.lanmeno.log.ui.impl.onejdk;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.impl.c4.records.CompstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.DeoptstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;
import com.lanmeno.log.parser.impl.onejdk.records.OneJDK_ExtraDeoptstatsRecord;
import com.lanmeno.log.ui.impl.c4.charts.CGroupGraphsDescription;
import com.lanmeno.log.ui.impl.c4.charts.CPUUsageGraphsDescription;
import com.lanmeno.log.ui.impl.c4.charts.CompstatsGraphsDescription;
import com.lanmeno.log.ui.impl.c4.charts.DeoptstatsGraphsDescription;
import com.lanmeno.log.ui.impl.c4.charts.ProcessGraphsDescription;
import com.lanmeno.log.ui.impl.c4.charts.ReadyNowGraphsDescription;
import com.lanmeno.log.ui.impl.c4.charts.SysinfoGraphsDescription;
import com.lanmeno.log.ui.impl.onejdk.charts.OneJDK_CompstatsGraphsDescription;

import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OneJDK_GraphsDefinitionProvider extends GraphsDefinitionProvider {

    /**
     * Set.of rejects null lookups, so contains throws NullPointerException for a null model ID.
     */
    static final Set<String> ONEJDK_MODELS = Set.of(
            "G1",
            "PGC",
            "ZGC",
            "CMS");

    /**
     * List order fixes the order of definitions in the result. Sysinfo is placed at 50 and CPU
     * usage at 72, CPU usage loses the six gc_cpu_usage series, and Compstats loses three tier
     * graphs by title.
     */
    private static final List<Category> CATEGORIES = List.of(
            new Category(SysinfoGraphsDescription.class, SysinfoRecord.class)
                    .at(50),
            new Category(CGroupGraphsDescription.class, SysinfoRecord.class),
            new Category(CPUUsageGraphsDescription.class, SysinfoRecord.class, Set.of(), Set.of(
                    "gc_cpu_usage_percent_of_limit",
                    "gc_cpu_usage_percent_of_limit_30",
                    "gc_cpu_usage_percent_of_limit_60",
                    "gc_cpu_usage_percent_of_request",
                    "gc_cpu_usage_percent_of_request_30",
                    "gc_cpu_usage_percent_of_request_60"))
                    .at(72),
            new Category(ProcessGraphsDescription.class, SysinfoRecord.class),

            new Category(CompstatsGraphsDescription.class, CompstatsRecord.class, Set.of(
                    "Tier 1 Compile Counts",
                    "Tier 2 Compile Counts",
                    "Tier 2 Compile Counts (Local)"), Set.of()),
            new Category(OneJDK_CompstatsGraphsDescription.class, CompstatsRecord.class),

            new Category(ReadyNowGraphsDescription.class, ProfstatsRecord.class));

    @Override
    public Collection<? extends GraphDefinition> getGraphsDefinition(final LogModel logModel) {
        final String model = logModel.getModelID();
        if (!ONEJDK_MODELS.contains(model)) {
            return List.of();
        }

        final List<GraphDefinition> result = new ArrayList<>();
        for (final Category category : CATEGORIES) {
            // A category is used only when the model holds records of its required type; several
            // categories share SysinfoRecord.
            if (!logModel.getRecordsMap().containsKey(category.requiredRecord)) {
                continue;
            }
            for (final Annotation annotation : category.source.getAnnotations()) {
                // Only GraphsDescription annotations are adapted; any other annotation on the
                // source class is ignored.
                if (annotation instanceof final GraphsDescription graphsDescription) {
                    result.addAll(createDefinitions(logModel, category.adapt(graphsDescription, model)));
                }
            }
        }

        // Deopt stats bypass Category: describe combines DeoptstatsRecord and
        // OneJDK_ExtraDeoptstatsRecord for this model, and its descriptions are used as returned,
        // with no exclusions or position override.
        if (logModel.getRecordsMap().containsKey(DeoptstatsRecord.class)) {
            for (final GraphsDescription description : DeoptstatsGraphsDescription
                    .describe(model, DeoptstatsRecord.class, OneJDK_ExtraDeoptstatsRecord.class)) {
                result.addAll(createDefinitions(logModel, description));
            }
        }

        // Filtering runs after every definition is built, so a category whose records exist but
        // whose graphs have no data contributes nothing.
        result.removeIf(definition -> !definition.hasData());
        return result;
    }

    /**
     * Immutable recipe pairing a chart class with the record type that must be present, plus
     * exclusions and an optional position; a null position keeps the description's own.
     */
    private static final class Category {
        final Class<?> source;
        final Class<?> requiredRecord;
        final Set<String> excludedTitles;
        final Set<String> excludedFields;
        final Integer position;

        Category(final Class<?> source, final Class<?> requiredRecord) {
            this(source, requiredRecord, Set.of(), Set.of());
        }

        Category(final Class<?> source,
                 final Class<?> requiredRecord,
                 final Set<String> excludedTitles,
                 final Set<String> excludedFields) {
            this(source, requiredRecord, excludedTitles, excludedFields, null);
        }

        private Category(final Class<?> source,
                         final Class<?> requiredRecord,
                         final Set<String> excludedTitles,
                         final Set<String> excludedFields,
                         final Integer position) {
            this.source = source;
            this.requiredRecord = requiredRecord;
            this.excludedTitles = excludedTitles;
            this.excludedFields = excludedFields;
            this.position = position;
        }

        /**
         * Returns a copy, leaving the shared CATEGORIES constants unchanged.
         */
        Category at(final int position) {
            return new Category(source, requiredRecord, excludedTitles, excludedFields, position);
        }

        /**
         * Graphs are filtered by title before their series are stripped. The override map is a
         * mutable copy because Map.of is immutable and position may need adding; model and graphs
         * are always overridden.
         */
        GraphsDescription adapt(final GraphsDescription description, final String model) {
            final GraphDescription[] graphs = Arrays.stream(description.graphs())
                    .filter(g -> !excludedTitles.contains(g.title()))
                    .map(this::withoutExcludedFields)
                    .toArray(GraphDescription[]::new);
            final Map<String, Object> overrides = new HashMap<>(Map.of(
                    "model", model,
                    "graphs", graphs));
            if (position != null) {
                overrides.put("position", position);
            }
            return with(GraphsDescription.class, description, overrides);
        }

        /**
         * Returns the original graph when nothing is excluded or no series matches, so a proxy is
         * made only when something is removed; for example, four series with one excluded field
         * give a proxy whose series returns three.
         */
        private GraphDescription withoutExcludedFields(final GraphDescription graph) {
            if (excludedFields.isEmpty()) {
                return graph;
            }
            final GraphSeries[] series = Arrays.stream(graph.series())
                    .filter(s -> !excludedFields.contains(s.field()))
                    .toArray(GraphSeries[]::new);
            return series.length == graph.series().length
                    ? graph
                    : with(GraphDescription.class, graph, Map.of("series", series));
        }
    }

    // Proxies an annotation, answering overridden members by name and delegating the rest to the original
    private static <A extends Annotation> A with(final Class<A> type,
                                                 final A original,
                                                 final Map<String, Object> overrides) {
        // Annotation members take no parameters, so the method name alone identifies an override.
        // Calls that are not overridden, annotationType included, are invoked reflectively on the
        // original.
        return type.cast(Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[]{type},
                (proxy, method, args) -> {
                    final Object override = overrides.get(method.getName());
                    return override != null ? override : method.invoke(original, args);
                }));
    }
}

/*
 * Exposes one metrics record class as a graph set whose GraphsDescription, GraphDescription and
 * GraphSeries values are built in code instead of being read from declared annotations. The single
 * graph gets one series per field declared in the record class, labelled with the field's
 * LogLineField name when that annotation is present. Units come from the fields' default units and
 * collapse to unspecified when they disagree, and the y-axis label follows the chosen units. The
 * inner classes are non-static so that they can read the outer title and record class.
 */
package com.lanmeno.log.ui.impl.metrics;

import com.lanmeno.log.gui.graphs.annotations.DistinctGraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.spi.ColorsProvider;
import com.lanmeno.log.gui.graphs.spi.GraphDescriptionFilter;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.gui.graphs.spi.SeriesComparator;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.spi.LogRecordLabelConverter;
import com.lanmeno.log.parser.api.Aggregation;
import com.lanmeno.log.parser.impl.metrics.Metrics_Parser;
import com.lanmeno.log.parser.spi.annotations.LogLineField;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Model and category are fixed strings; only the title and the record class vary per instance.
 */
final class MetricsGraphsDescription implements GraphsDescription {
    private final String title;
    /**
     * Record class whose declared fields become the series, and which every series reports as its
     * source.
     */
    private final Class<? extends Metrics_Parser.Metrics_Record> klass;

    public MetricsGraphsDescription(final String title, final Class<? extends Metrics_Parser.Metrics_Record> klass) {
        this.title = title;
        this.klass = klass;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return GraphsDescription.class;
    }

    @Override
    public String model() {
        return "Metrics";
    }

    @Override
    public String category() {
        return "Metrics";
    }

    @Override
    public GraphDescription[] graphs() {
        // Each call builds a new GraphDescriptionImpl, so the field reflection and the unit
        // calculation rerun every time.
        return new GraphDescription[]{new GraphDescriptionImpl()};
    }

    @Override
    public DistinctGraphDescription[] distinct_graphs() {
        return new DistinctGraphDescription[0];
    }

    @Override
    public int position() {
        return 0;
    }

    private final class GraphDescriptionImpl implements GraphDescription {
        private final GraphSeries[] series;
        private final LogUnits units;
        private final String ylabel;

        /**
         * getDeclaredFields covers only fields declared in the record class itself, not inherited
         * ones, and reflection promises no particular order, so series order follows what it
         * returns. A class with no declared fields yields an empty series array and an empty unit
         * set, which falls back to unspecified units.
         */
        public GraphDescriptionImpl() {
            final Set<LogUnits> fieldUnits = new HashSet<>();
            series = Arrays.stream(klass.getDeclaredFields())
                    .map(f -> {
                        final String field = f.getName();
                        final Optional<LogLineField> annotation = Optional.ofNullable(f.getAnnotation(LogLineField.class));
                        // The annotation's name becomes the label, and the raw field name is used
                        // only when LogLineField is absent; the field name is still kept
                        // separately as the series field.
                        final String name = annotation
                                .map(LogLineField::name)
                                .orElse(field);
                        // Unannotated fields add UNSPECIFIED, so one unannotated field beside
                        // fields annotated with units X leaves the set {X, UNSPECIFIED}, and the
                        // graph's units become unspecified.
                        fieldUnits.add(annotation
                                .map(LogLineField::defaultUnits)
                                .orElse(LogUnits.UNSPECIFIED));
                        return new GraphSeriesImpl(name, field);
                    })
                    .collect(Collectors.toList())
                    .toArray(new GraphSeries[0]);
            // A common unit is used only when every series shares it
            units = fieldUnits.size() == 1 ? fieldUnits.iterator().next() : LogUnits.UNSPECIFIED;
            // When the chosen units have an empty abbreviation, the generic label "Value" is used.
            ylabel = units.getAbbreviation().isEmpty() ? "Value" : units.getAbbreviation();
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            return GraphDescription.class;
        }

        @Override
        public String title() {
            return title;
        }

        @Override
        public int position() {
            return 0;
        }

        @Override
        public GraphSeries[] series() {
            return series;
        }

        @Override
        public LogUnits units() {
            return units;
        }

        @Override
        public String xlabel() {
            return "Elapsed Time";
        }

        @Override
        public String ylabel() {
            return ylabel;
        }

        @Override
        public Class<? extends SeriesComparator> series_comparator() {
            return SeriesComparator.Default.class;
        }

        @Override
        public Class<? extends LogRecordLabelConverter> label_converter() {
            return DefaultLabelConverter.class;
        }

        @Override
        public Class<? extends GraphDescriptionFilter> filter() {
            return DefaultGraphDescriptionFilter.class;
        }
    }

    /**
     * Series bound to one field of the outer record class; apart from label and field, it answers
     * with fixed defaults such as the default colors provider and unspecified aggregation.
     */
    private final class GraphSeriesImpl implements GraphSeries {
        private final String name;
        private final String field;

        GraphSeriesImpl(final String name, final String field) {
            this.name = name;
            this.field = field;
        }

        public Class<? extends Annotation> annotationType() {
            return null;
        }

        /**
         * Every series reports the outer record class, so all series of the graph read from the
         * same record type.
         */
        public Class<? extends LogRecord> source() {
            return klass;
        }

        public String label() {
            return name;
        }

        public String field() {
            return field;
        }

        public String color() {
            return "";
        }

        public String filter() {
            return "";
        }

        public String default_state() {
            return "";
        }

        @Override
        public String filter_field() {
            return "";
        }

        @Override
        public String filter_value() {
            return "";
        }

        @Override
        public String distinct_field() {
            return "";
        }

        @Override
        public Aggregation aggregation() {
            return Aggregation.UNSPECIFIED;
        }

        @Override
        public Class<? extends ColorsProvider> colors_provider() {
            return ColorsProvider.Default.class;
        }
    }
}

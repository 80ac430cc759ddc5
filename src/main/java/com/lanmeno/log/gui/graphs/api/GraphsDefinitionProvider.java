package com.lanmeno.log.gui.graphs.api;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.spi.ColorsProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.model.spi.LogDataConverter;
import com.lanmeno.log.model.spi.LogRecordLabelConverter;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses are annotated with one or more GraphsDescription entries, each listing the graphs
 * offered for one model ID, or override getGraphsDefinition. Subclasses are registered in
 * META-INF/services and need a public no-arg constructor.
 */
public abstract class GraphsDefinitionProvider {

    public Collection<? extends GraphDefinition> getGraphsDefinition(LogModel logModel) {
        List<GraphDefinition> result = new ArrayList<>();
        for (GraphsDescription description : getClass().getAnnotationsByType(GraphsDescription.class)) {
            result.addAll(createDefinitions(logModel, description));
        }
        return result;
    }

    /**
     * One definition per graph of the description that its filter accepts, with or without data.
     * Descriptions for a different model ID contribute nothing.
     */
    protected Collection<? extends GraphDefinition> createDefinitions(LogModel logModel, GraphsDescription description) {
        if (!description.model().equals(logModel.getModelID())) {
            return List.of();
        }
        List<GraphDefinition> result = new ArrayList<>();
        for (GraphDescription descr : description.graphs()) {
            try {
                if (descr.filter().getConstructor().newInstance().isApplicable(logModel)) {
                    result.add(createDefinition(logModel, description, descr));
                }
            } catch (ReflectiveOperationException | SecurityException ex) {
                // A field, method or class the description names and the record lacks skips only
                // that graph.
                Logger.getLogger(GraphsDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    private GraphDefinition createDefinition(LogModel logModel, GraphsDescription description, GraphDescription descr) throws ReflectiveOperationException {
        // One colors provider of each class for all the series of the graph
        Map<Class<? extends ColorsProvider>, ColorsProvider> colorsProviders = new HashMap<>();
        List<DataSeries> series = new ArrayList<>();
        for (GraphSeries s : descr.series()) {
            Class<? extends LogRecord> klass = s.source();
            Field field = klass.getField(s.field());
            // getDoubleValue converts from the field's units to the graph's.
            LogDataConverter converter = record -> record.getDoubleValue(field, descr.units());
            Method filterMethod = s.filter().isEmpty() ? null : klass.getMethod(s.filter());
            Map<Field, String> fieldFilters = s.filter_field().isEmpty() ? null : Map.of(klass.getField(s.filter_field()), s.filter_value());
            // With a converter, records without a value are left out.
            LogRecordsList<LogRecord> data = logModel.getRecordsMap().getRecords(klass, null, converter, filterMethod, fieldFilters);
            ColorsProvider colors = colorsProviders.get(s.colors_provider());
            if (colors == null && s.color().isEmpty()) {
                colors = s.colors_provider().getConstructor().newInstance();
                colorsProviders.put(s.colors_provider(), colors);
            }
            boolean hidden = "hidden".equals(s.default_state());
            if (s.distinct_field().isEmpty()) {
                series.add(new DataSeries(s.label(), getColor(s, colors, s.label()), data, converter, hidden));
            } else {
                Field distinctField = klass.getField(s.distinct_field());
                Map<String, LogRecordsList<LogRecord>> groups = new LinkedHashMap<>();
                for (LogRecord record : data) {
                    groups.computeIfAbsent(String.valueOf(record.getFieldValue(distinctField)), v -> new LogRecordsList<>(null, null)).add(record);
                }
                for (Map.Entry<String, LogRecordsList<LogRecord>> group : groups.entrySet()) {
                    String value = group.getKey();
                    series.add(new DataSeries(s.label().replace("{dv}", value), getColor(s, colors, value), group.getValue(), converter, hidden));
                }
            }
        }
        Class<? extends LogRecordLabelConverter> labelConverterClass = descr.label_converter();
        LogRecordLabelConverter labelConverter = labelConverterClass == GraphDescription.DefaultLabelConverter.class
                ? null : labelConverterClass.getConstructor().newInstance();
        return new GraphDefinition(logModel, description, descr, series, labelConverter);
    }

    private static Color getColor(GraphSeries s, ColorsProvider colors, String value) {
        return s.color().isEmpty() ? colors.getColor(value) : Color.decode(s.color());
    }
}

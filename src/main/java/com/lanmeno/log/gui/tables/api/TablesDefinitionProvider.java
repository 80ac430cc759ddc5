/*
 * Base for providers that turn the TablesDescription annotations on the concrete subclass into
 * table definitions for a given log model. Only descriptions whose model ID equals the model's ID
 * are used. Each table's records are fetched from the model's records map by source class and an
 * optional filter method. A table whose filter method can't be found is logged and left out.
 */
package com.lanmeno.log.gui.tables.api;

import com.lanmeno.log.gui.tables.api.annotations.TableDescription;
import com.lanmeno.log.gui.tables.api.annotations.TablesDescription;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class TablesDefinitionProvider {

    public Collection<? extends TableDefinition> getTablesDefinition(LogModel logModel) {
        List<TableDefinition> result = new LinkedList<>();
        // getAnnotationsByType also returns repeated TablesDescription annotations, so each group
        // is handled in its own pass.
        for (TablesDescription description : getClass().getAnnotationsByType(TablesDescription.class)) {
            result.addAll(createDefinitions(logModel, description));
        }
        return result;
    }

    private List<TableDefinition> createDefinitions(LogModel logModel, TablesDescription description) {
        return description.model().equals(logModel.getModelID())
                ? Arrays.stream(description.tables())
                        .map(d -> createDefinition(logModel, d))
                        .filter(Objects::nonNull).collect(Collectors.toList()) : Collections.emptyList();
    }

    private TableDefinition createDefinition(LogModel logModel, TableDescription descr) {
        try {
            Class<? extends LogRecord> klass = descr.source();
            String filterMethodName = descr.filter();
            // An empty filter name means no filtering; otherwise the name must match a public
            // method of the source class that takes no arguments, since getMethod is called with
            // no parameter types.
            Method filterMethod = filterMethodName.isEmpty() ? null : klass.getMethod(filterMethodName);
            LogRecordsList<? extends LogRecord> data = logModel.getRecordsMap().getRecords(klass, null, null, filterMethod, null);
            return new TableDefinition(logModel, descr, data);
        } catch (NoSuchMethodException | SecurityException ex) {
            // Logging and then returning null lets the stream in createDefinitions drop this table
            // while the other tables are still built.
            Logger.getLogger(TablesDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}

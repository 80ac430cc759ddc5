/*
 * Swing table model over one list of log records, with a timestamp column followed by one column
 * per record field. The column set comes from the first record's fields, and row values are read
 * through the record and stored per row in a named cache. It also maps a log line number or a
 * timestamp to a row index for navigation.
 */
package com.lanmeno.log.gui.tables.api;

import com.lanmeno.log.gui.support.RecordFieldTooltipSupport;
import com.lanmeno.log.gui.tables.api.annotations.TableDescription;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.utils.Cache;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class TableDefinition extends AbstractTableModel {

    // Hash of the title, so two definitions with the same title share an ID.
    private final int id;
    private final TableDescription descr;
    private final LogRecordsList<? extends LogRecord> data;
    private final Cache<Integer, Object[]> cache;
    // Empty when there are no records, which leaves only the timestamp column.
    private final List<Field> fields;
    private final LogModel logModel;

    TableDefinition(LogModel logModel, TableDescription descr, LogRecordsList<? extends LogRecord> data) {
        this.logModel = logModel;
        this.descr = descr;
        this.data = data;
        this.id = this.getTitle().hashCode();
        cache = Cache.create("TableDefinition " + getTitle());
        fields = data.isEmpty() ? Collections.emptyList() : data.get(0).getAllFields();
    }

    public String getTitle() {
        return descr.title();
    }

    public int getID() {
        return id;
    }

    public LogRecordsList<? extends LogRecord> getTableData() {
        return data;
    }

    public boolean hasData() {
        return data.hasData();
    }

    public int getPosition() {
        return descr.position();
    }

    public LogRecord getRecord(int idx) {
        return data.get(idx);
    }

    // Linear scan for the row whose log line number equals the argument; if none matches, it
    // returns the row count, one past the last row.
    public int getRowWithoutTimestamp(int row) {
        int idx = 0;
        Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            LogRecord record = (LogRecord) iterator.next();
            if (record.getLogLineNumber() == row) {
                break;
            }
            idx++;
        }
        return idx;
    }

    // Returns the first row whose event timestamp is at or after the given one, found by linear
    // scan; for example, timestamps 1, 3 and 5 with a query of 4 give row 2, and a query later
    // than all of them gives the row count.
    public int getClosestRow(RelativeTimestamp logRelativeTimestamp) {
        int idx = 0;
        Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            LogRecord record = (LogRecord) iterator.next();
            if (record.getEventRelativeTimestamp().compareTo(logRelativeTimestamp) >= 0) {
                break;
            }
            idx++;
        }
        return idx;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        // The extra column is the leading timestamp column.
        return fields.size() + 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Column 0 bypasses the cache and reads the log-relative timestamp directly; other columns
        // are shifted down by one into the cached values array.
        if (columnIndex == 0) {
            return data.get(rowIndex).getLogRelativeTimestamp();
        }
        Object[] values = getRecordValues(rowIndex);
        return values == null ? null : values[columnIndex - 1];
    }

    public String getValueTooltipAt(int rowIndex, int columnIndex) {
        if (columnIndex < 0) {
            return null;
        }
        LogRecord record = data.get(rowIndex);
        if (columnIndex == 0) {
            // The tooltip shows the timestamp in seconds with a fixed suffix.
            return record.getLogRelativeTimestamp().getInUnits(TimeUnit.SECONDS) + " sec.";
        }
        Field field = fields.get(columnIndex - 1);
        return RecordFieldTooltipSupport.getHTMLTooltip(record, field);
    }

    private Object[] getRecordValues(int rowIndex) {
        // Builds all field values of a row at once, in the order of fields, on first access, so
        // later cells of the same row come from the cache.
        return cache.computeIfAbsent(rowIndex, idx -> {
            LogRecord record = data.get(rowIndex);
            return fields.stream().map(record::getFieldValue).toArray();
        });
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == 0) {
            return "Timestamp";
        }
        Field fld = fields.get(columnIndex - 1);
        // Column names come from the first record's field description, so this needs at least one
        // record.
        LogRecord record = data.get(0);
        return record.getFieldDescription(fld).name();
    }

    public String getColumnTooltip(int columnIndex) {
        return getColumnName(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Without records there are no fields, so every column reports Object.
        if (data.isEmpty()) {
            return Object.class;        // not likely ...
        }
        return columnIndex == 0 ? RelativeTimestamp.class : fields.get(columnIndex - 1).getType();
    }

    public LogModel getLogModel() {
        return logModel;
    }
}

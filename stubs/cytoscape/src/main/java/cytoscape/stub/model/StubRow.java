// Stand-in for Cytoscape's row implementation: one value per column, checked against the column's type.
package cytoscape.stub.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cytoscape.model.CyRow;

public final class StubRow implements CyRow {
    private final StubTable table;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    StubRow(StubTable table) {
        this.table = table;
    }

    /** The row's value, else the column's default; null when neither is there or the column is missing. */
    @Override
    public <T> T get(String columnName, Class<? extends T> type) {
        StubColumn column = table.getColumn(columnName);
        if (column == null)
            return null;
        Object value = values.get(columnName);
        return type.cast(value != null ? value : column.getDefaultValue());
    }

    /** A null value unsets the cell. */
    @Override
    public <T> void set(String columnName, T value) {
        StubColumn column = table.getColumn(columnName);
        if (column == null)
            throw new IllegalArgumentException("no such column: " + columnName);
        if (value == null)
            values.remove(columnName);
        else if (!column.getType().isInstance(value))
            throw new IllegalArgumentException("value of " + value.getClass().getName() + " for " + columnName + " of " + column.getType().getName());
        else
            values.put(columnName, value);
    }

    @Override
    public boolean isSet(String columnName) {
        return get(columnName, Object.class) != null;
    }

    @Override
    public StubTable getTable() {
        return table;
    }
}

// Stand-in for Cytoscape's table implementation: typed columns and rows keyed by SUID.
package cytoscape.stub.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cytoscape.model.CyColumn;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyTable;

/** Starts with the SUID column (Long); getRow makes a row on first use. */
public final class StubTable implements CyTable {
    private final Map<String, StubColumn> columns = new LinkedHashMap<>();
    private final Map<Long, StubRow> rows = new ConcurrentHashMap<>();

    public StubTable() {
        createColumn(CyIdentifiable.SUID, Long.class, true);
    }

    @Override
    public synchronized StubColumn getColumn(String columnName) {
        return columns.get(columnName);
    }

    @Override
    public synchronized Collection<CyColumn> getColumns() {
        return new ArrayList<CyColumn>(columns.values());
    }

    @Override
    public <T> void createColumn(String columnName, Class<? extends T> type, boolean isImmutable) {
        createColumn(columnName, type, isImmutable, null);
    }

    /** Throws IllegalArgumentException when the table has a column of that name already. */
    public synchronized <T> void createColumn(String columnName, Class<? extends T> type, boolean isImmutable, T defaultValue) {
        if (columns.containsKey(columnName))
            throw new IllegalArgumentException("column already exists: " + columnName);
        columns.put(columnName, new StubColumn(columnName, type, defaultValue));
    }

    public StubRow getRow(Long suid) {
        return rows.computeIfAbsent(suid, key -> {
            StubRow row = new StubRow(this);
            row.set(CyIdentifiable.SUID, key);
            return row;
        });
    }
}

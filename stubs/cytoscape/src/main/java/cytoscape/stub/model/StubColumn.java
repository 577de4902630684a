// Stand-in for Cytoscape's column implementation: a CyColumn with a name, a value type and a default value.
package cytoscape.stub.model;

import org.cytoscape.model.CyColumn;

public final class StubColumn implements CyColumn {
    private final String name;
    private final Class<?> type;
    private final Object defaultValue;

    StubColumn(String name, Class<?> type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    /** What a row reads from this column while its own value is unset; may be null. */
    public Object getDefaultValue() {
        return defaultValue;
    }
}

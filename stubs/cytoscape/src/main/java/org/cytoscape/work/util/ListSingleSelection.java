// Stand-in for Cytoscape's org.cytoscape.work.util.ListSingleSelection: only the members this app calls.
package org.cytoscape.work.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A choice of one value among a list; the first value is chosen at first. */
public final class ListSingleSelection<T> {
    private final List<T> values;
    private T selected;

    @SafeVarargs
    public ListSingleSelection(T... values) {
        this(Arrays.asList(values));
    }

    public ListSingleSelection(List<T> values) {
        this.values = new ArrayList<>(values);
        if (!this.values.isEmpty())
            selected = this.values.get(0);
    }

    public List<T> getPossibleValues() {
        return new ArrayList<>(values);
    }

    public T getSelectedValue() {
        return selected;
    }

    /** As in Cytoscape, a value outside the list is still taken. */
    public void setSelectedValue(T value) {
        selected = value;
    }
}

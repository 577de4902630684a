// Stand-in for Cytoscape's org.cytoscape.work.TaskIterator: only the members this app calls.
package org.cytoscape.work;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/** The tasks to run, in order; a task manager takes them one by one. */
public final class TaskIterator implements Iterator<Task> {
    private final LinkedList<Task> tasks;

    public TaskIterator(Task... initialTasks) {
        tasks = new LinkedList<>(Arrays.asList(initialTasks));
    }

    public void append(Task task) {
        tasks.addLast(task);
    }

    public int getNumTasks() {
        return tasks.size();
    }

    @Override
    public boolean hasNext() {
        return !tasks.isEmpty();
    }

    @Override
    public Task next() {
        return tasks.removeFirst();
    }
}

/*
 * Wraps a list of task results with add, indexed get and emptiness checks.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollData;

import java.util.LinkedList;
import java.util.List;

/**
 * Список результатов тасок
 *
 */
public class ListOfTaskResults {

    private List<TaskResult> data;

    public ListOfTaskResults() {
        data = new LinkedList<TaskResult>();
    }

    /**
     * Keeps the given list itself, so changes through either reference are shared.
     */
    public ListOfTaskResults(List<TaskResult> data) {
        this.data = data;
    }

    public void addTaskResult(TaskResult taskResult) {
        data.add(taskResult);
    }

    public TaskResult getTaskResult(int i) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
        return data.get(i);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}

/*
 * Task list that starts empty. getTasks returns the live list, so changes made by callers affect
 * this object.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce;

import java.util.ArrayList;
import java.util.List;

public class ResponseTasks {
    private List<Task> tasks = new ArrayList<>();

    public List<Task> getTasks() {
        return tasks;
    }

    public void addTask(Task task) {
        tasks.add(task);
    }
}

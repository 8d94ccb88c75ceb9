/*
 * Plain holder for one server task: an id, a Rem_id, a type string and a TaskData.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce;

/**
 * Набор данных для одной таски
 *
 */
public class Task {

    private String task_id = "";
    private String rem_id = "";
    private String type = "";
    /**
     * Null after the no-arg constructor until set; TaskDeserializer always sets one holding only
     * the type key.
     */
    private TaskData taskData;

    /**
     * TaskDeserializer uses this constructor and then fills every field through the setters.
     */
    public Task() {

    }

    public Task(String task_id, String rem_id, String type, TaskData taskData) {
        this.task_id = task_id;
        this.rem_id = rem_id;
        this.type = type;
        this.taskData = taskData;
    }

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public String getRem_id() {
        return rem_id;
    }

    public void setRem_id(String rem_id) {
        this.rem_id = rem_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TaskData getTaskData() {
        return taskData;
    }

    public void setTaskData(TaskData taskData) {
        this.taskData = taskData;
    }

}

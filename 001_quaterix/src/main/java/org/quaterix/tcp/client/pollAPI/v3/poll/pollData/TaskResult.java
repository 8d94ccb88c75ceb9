/*
 * Holds one task outcome as task_id and result strings, which Gson writes under those keys.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollData;

import com.google.gson.annotations.SerializedName;

/**
 * Результат выполнения таски
 *
 */
public class TaskResult {

    public TaskResult(String task_id, String result) {
        this.task_id = task_id;
        this.result = result;
    }

    public enum Result {
        SUCCESS,
        ERROR
    }

    /**
     * The empty-string defaults are always overwritten by the only constructor, so a null argument
     * leaves null here.
     */
    @SerializedName("task_id")
    protected String task_id = "";

    @SerializedName("result")
    protected String result = "";

    public String getTask_id() {
        return task_id;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}

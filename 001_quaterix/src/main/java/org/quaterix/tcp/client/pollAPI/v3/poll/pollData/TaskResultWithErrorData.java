/*
 * Adds a message and error code to a task result; Gson writes these next to the inherited task_id
 * and result, giving four keys.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollData;

import com.google.gson.annotations.SerializedName;

public class TaskResultWithErrorData extends TaskResult
{
    public TaskResultWithErrorData(String task_id, String result, String message, String error_code) {
        super(task_id, result);
        this.message = message;
        this.error_code = error_code;
    }

    @SerializedName("message")
    private String message = "";

    @SerializedName("error_code")
    private String error_code = "";

    public String getMessage() {
        return message;
    }

    public String getError_code() {
        return error_code;
    }
}

/*
 * Poll reply that holds the server's task list. getResult returns the inherited result field
 * unchanged.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.ResponseTasks;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

public class PollResponse extends BaseApiResponse {
    private ResponseTasks responseTasks;

    public ResponseTasks getResponseTasks() {
        return responseTasks;
    }

    public void setResponseTasks(ResponseTasks responseTasks) {
        this.responseTasks = responseTasks;
    }

    @Override
    public String getResult() {
        return result;
    }
}

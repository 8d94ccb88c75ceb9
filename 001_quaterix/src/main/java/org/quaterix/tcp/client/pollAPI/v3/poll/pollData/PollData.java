/*
 * Holds the task results sent in a poll request, which Gson writes under task_results.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollData;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Данные в запросе к Poll API
 *
 */
public class PollData {

    @SerializedName("task_results")
    private List<TaskResult> listOfTaskResults;

    /**
     * Stores the list reference as given, without copying.
     */
    public PollData(List<TaskResult> listOfTaskResults) {
        this.listOfTaskResults = listOfTaskResults;
    }

    public List<TaskResult> getListOfTaskResults() {
        return listOfTaskResults;
    }
}

/*
 * Does one poll exchange each time run is called: a handshake on the first run, then one Poll
 * carrying at most one queued TaskResult, with each task from the response queued on
 * ServerTrafficHolder. It has no loop of its own, so repeated polling depends on whoever runs it.
 * needHandShake and timePoint keep their values across runs of the same instance.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import java.util.LinkedList;

import org.quaterix.tcp.client.clientMethods.PostHandShake;
import org.quaterix.tcp.client.clientMethods.PostPoll;
import org.quaterix.tcp.client.pollAPI.v3.poll.Poll;
import org.quaterix.tcp.client.pollAPI.v3.poll.PollResponse;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.Task;
import org.quaterix.tcp.client.vikiAPI.v2.handshake.Handshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollRequestThread implements Runnable{
    private final static Logger LOG = LoggerFactory.getLogger(PollRequestThread.class);
    /**
     * Set to the current time in milliseconds on each run after the handshake step.
     */
    private long timePoint = 0;
    private boolean needHandShake = true;

    @Override
    public void run() {
        LOG.error("Start PollRequestThread");
        try {
            if (needHandShake) {
                new PostHandShake(new Handshake()).post();
                // Cleared only after the handshake post returns, so if that post throws, the flag
                // stays set and the next run tries the handshake again.
                needHandShake = false;
            }
            timePoint = System.currentTimeMillis();

            PostPoll postPoll;
            // Takes only one result per run, while CheckUpdateThread drains the whole queue into a
            // single Poll.
            TaskResult taskResult = ServerTrafficHolder.getInstance().getResult();

            if (taskResult != null) {
                LinkedList<TaskResult> taskResults = new LinkedList<>();
                taskResults.add(taskResult);
                postPoll = new PostPoll(new Poll(taskResults));
            }
            else {
                postPoll = new PostPoll(new Poll());
            }
            PollResponse pollResult = postPoll.post();

            // A null response or task list throws here and is handled by the catch below, which
            // logs only the message.
            for (Task task : pollResult.getResponseTasks().getTasks()) {
                ServerTrafficHolder.getInstance().addTask(task);
            }
            LOG.debug("Post Poll - " + pollResult.getResult() + " " + pollResult.getResponseTasks());
        } catch (Exception e) {
            LOG.error("PollRequestThread error {}", e.getMessage());
        }
        LOG.error("PollRequestThread stopped");
    }
}

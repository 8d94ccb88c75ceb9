/*
 * Process-wide holder of two unbounded FIFO queues: task results waiting to be sent to the hub,
 * and tasks received from it. The single instance is created lazily through the holder-class
 * idiom. LinkedBlockingQueue lets the threads that share it add and poll at the same time.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.Task;

public class ServerTrafficHolder {

    private BlockingQueue<TaskResult> pollResultQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<Task> pollTaskQueue = new LinkedBlockingQueue<>();

    private ServerTrafficHolder() { }
    private static class SingletonHolder {
        private static final ServerTrafficHolder instance = new ServerTrafficHolder();
    }
    public static ServerTrafficHolder getInstance() {
        return SingletonHolder.instance;
    }

    public void addResult(TaskResult data) {
        // The queue is unbounded, so add does not fail for lack of room; a null result throws
        // NullPointerException.
        pollResultQueue.add(data);
    }
    public TaskResult getResult() {
        // Does not block: returns null when the queue is empty, and callers treat that as the end
        // of the queue.
        return pollResultQueue.poll();
    }

    public void addTask(Task data) {
        pollTaskQueue.add(data);
    }
    public Task getTask() {
        // Does not block: returns null when no task is waiting.
        return pollTaskQueue.poll();
    }

    public int getResultQueueSize() {
        return pollResultQueue.size();
    }
}

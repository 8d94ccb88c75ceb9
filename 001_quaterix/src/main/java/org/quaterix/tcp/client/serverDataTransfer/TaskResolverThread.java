/*
 * Turns update tasks received from the server into task files and reports stored update results
 * back. run waits ten seconds and calls getTaskResult once, which queues any agent and KKT results
 * found on disk through ServerTrafficHolder. It then polls ServerTrafficHolder for a task each
 * second until the thread is interrupted. An update_software task whose data type is AGENT or KKT
 * produces, through TaskDataFileCreator, a task data file carrying its id plus a marker file; the
 * update itself is not started here.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import java.io.IOException;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskResolverThread implements Runnable {

	private final static Logger LOG = LoggerFactory.getLogger(TaskResolverThread.class);
	/**
	 * Set once any result is queued, so further getTaskResult calls on this instance do nothing.
	 */
	private boolean taskReaded = false;
	private Task task = null;

	@Override
	public void run() {

		try {
			// If the thread is interrupted during this delay, the flag is restored, so the loop
			// below never runs, although getTaskResult still runs once.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		LOG.debug("Start TaskResolverThread");
		getTaskResult();
		while (!Thread.interrupted()) {

			task = ServerTrafficHolder.getInstance().getTask();

			if (task != null) {
				if (task.getType().equals("update_software")) {
					LOG.info("Take task update_software from HUB task");

					if (task.getTaskData().getData("type").equals("AGENT")) {
						LOG.info("Start make task files for update client from HUB task");
						TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.upd_agent_task_data.toString());
						try {
							// The data file is written before the marker. If writing it fails, the
							// exception skips the marker, so no marker is left without task data.
							taskDataFileCreator.create(task);
							taskDataFileCreator = new TaskDataFileCreator(FileNames.update_agent.toString());
							taskDataFileCreator.create();
						} catch (IOException e) {
							LOG.error("Error create task data for {} {}", task.getTask_id(), e.getMessage());
						}
						LOG.info("Make task files for update client from HUB task {} - successful", task.getTask_id());
						Thread.interrupted();
					}

					if (task.getTaskData().getData("type").equals("KKT")) {
						LOG.info("Start make task files for update KKT from HUB task");
						TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.upd_kkt_task_data.toString());
						try {
							taskDataFileCreator.create(task);
							taskDataFileCreator = new TaskDataFileCreator(FileNames.update_kkt.toString());
							taskDataFileCreator.create();
						} catch (IOException e) {
							LOG.error("Error create task data for {} {}", task.getTask_id(), e.getMessage());
						}
						LOG.info("Make task files for update KKT from HUB task {} - successful", task.getTask_id());
						Thread.interrupted();
					}
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				// Restoring the flag lets the while test see it and end the loop.
				Thread.currentThread().interrupt();
			}
		}
		LOG.debug("TaskResolverThread stopped");
	}

	/**
	 * Checks the agent result first, then the KKT one, and both can be queued in one call. A null
	 * from readResult means nothing was found or readable.
	 */
	public void getTaskResult() {

		if (!taskReaded) {
			/*
			 * Get client upd_agent_task_result file
			 */
			TaskDataFileReader taskDataFileReader = new TaskDataFileReader(FileNames.upd_agent_task_result.toString());
			TaskResult taskResult = taskDataFileReader.readResult();
			if (taskResult != null) {
				ServerTrafficHolder.getInstance().addResult(taskResult);
				LOG.info("Put task - update agent - {} to queue", taskResult.getTask_id());
				taskReaded = true;
			} 

			/*
			 * Get Kkt upd_kkt_task_result
			 */
			taskDataFileReader = new TaskDataFileReader(FileNames.upd_kkt_task_result.toString());
			taskResult = taskDataFileReader.readResult();
			if (taskResult != null) {
				ServerTrafficHolder.getInstance().addResult(taskResult);
				LOG.info("Put task - update kkt - {} to queue", taskResult.getTask_id());
				taskReaded = true;
			}
		}
	}

}

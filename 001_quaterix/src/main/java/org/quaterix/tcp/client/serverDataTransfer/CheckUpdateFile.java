/*
 * Runs once as a thread to decide from task files on disk whether to start an agent update, a KKT
 * update, or both. For update_agent and then update_kkt it asks a TaskDataFileReader whether a
 * task exists and whether its data file is ready. A ready task is used up by deleting its task
 * file. A task without data has its task file and all task data files of that kind deleted. The
 * two flags then pick at most one SoftFirmWareUpdater call, and at the end the proxyModel
 * read-task-files flag is set to true.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUpdateFile extends Thread{
    private static final Logger LOG = LoggerFactory.getLogger(CheckUpdateFile.class);

    private ProxyModel proxyModel;
    private boolean stop = false;

    public CheckUpdateFile(ProxyModel proxyModel) {
        this.proxyModel = proxyModel;
    }

    @Override
    public void run() {
        LOG.debug("Start check update file");
        // Both flags stay false unless a task and its data file are found; they are combined only
        // after both file kinds are checked.
        boolean updateAgent = false;
        boolean updateKKT = false;

        TaskDataFileReader taskDataFileReader = new TaskDataFileReader(FileNames.update_agent.toString());

        if (taskDataFileReader.checkTaskToUpdate()) {

            if (taskDataFileReader.checkFileToUpdateAgent()) {
                updateAgent = true;
                LOG.debug("Update task and data file found");
                // The task file is deleted before the update runs, so the same task is not picked
                // up again on a later check.
                taskDataFileReader.deleteTaskFile(null);
            }
            else {
                if (!updateKKT) {
                    LOG.debug("Update task found, data file not exist, deleteTask task file");
                    taskDataFileReader.deleteTaskFile(null);
                    // Clears every task data file of the agent kind, so a half-prepared update
                    // leaves nothing behind.
                    TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.update_agent.toString());
                    taskDataFileCreator.deleteAllTaskDataFiles();
                    LOG.debug("Update Agent not started");
                }
            }
        }
        // A new reader is built for the update_kkt name; each reader is created for one file name.
        taskDataFileReader = new TaskDataFileReader(FileNames.update_kkt.toString());
        if (taskDataFileReader.checkTaskToUpdate()) {
            if (taskDataFileReader.checkFileToUpdateKKT()) {
                updateKKT = true;
                LOG.debug("Update task and data file found");
                taskDataFileReader.deleteTaskFile(null);
            } else {
                if (!updateAgent) {
                    LOG.debug("Update task found, data file not exist, deleteTask task file");
                    taskDataFileReader.deleteTaskFile(null);
                    TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.update_kkt.toString());
                    taskDataFileCreator.deleteAllTaskDataFiles();
                    LOG.debug("Update KKT not started");
                }
            }
        }
        // The three conditions exclude each other: KKT alone, agent alone, or the combined call
        // when both are ready; the port name is read only when a KKT update runs.
        if (updateKKT && !updateAgent) {
            LOG.debug("Update KKT");
            SoftFirmWareUpdater.getInstance().updateKKT(proxyModel.getPhysicalConnector().getPortName());
        }
        if (updateAgent && !updateKKT) {
            LOG.debug("Update client");
            SoftFirmWareUpdater.getInstance().updateClient();
        }
        if (updateAgent && updateKKT) {
            LOG.debug("Update KKT and Agent");
            SoftFirmWareUpdater.getInstance().updateKKTAndClient(proxyModel.getPhysicalConnector().getPortName());
        }
        // Set whether or not an update started; the startup wait loop in CheckUpdateThread tests
        // this flag together with isPppStarted.
        proxyModel.setReadTaskFiles(true);
        LOG.debug("End check update file");
    }
}

/*
 * Runs a long-lived loop that, while the hardware checker reports ppp started, reports cash info,
 * polls the hub for tasks and checks the server for new agent software and KKT firmware. Each
 * cycle posts a CashInfoReport and polls the hub only when the KKT is registered, then asks
 * GetUpdateData for a client update and then a KKT update. A found update is downloaded once
 * through SoftFirmWareUpdater, then either written as a task file when autoUpdate is set, or
 * followed by another hub poll and an update command to the GUI tray. Every path through a cycle
 * ends in a sleep of timeInterval, and the loop ends only when the thread's interrupt flag is
 * seen.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import java.io.IOException;
import java.util.LinkedList;

import org.quaterix.ProxyModel;
import org.quaterix.tcp.client.agentDataTransfer.commands.IdCounter;
import org.quaterix.tcp.client.agentDataTransfer.commands.RegisterCmd;
import org.quaterix.tcp.client.agentDataTransfer.commands.UpdateCmd;
import org.quaterix.tcp.client.agentDataTransfer.socketTraffic.GuiClientTrafficHolder;
import org.quaterix.tcp.client.clientMethods.PostCashInfoReport;
import org.quaterix.tcp.client.clientMethods.PostHandShake;
import org.quaterix.tcp.client.clientMethods.PostPoll;
import org.quaterix.tcp.client.pollAPI.v3.poll.Poll;
import org.quaterix.tcp.client.pollAPI.v3.poll.PollResponse;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.Task;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.RequestUpdateClient;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.RequestUpdateKKT;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.RequestUpdateResponse;
import org.quaterix.tcp.client.serverAPI.serverMethods.GetUpdateData;
import org.quaterix.tcp.client.vikiAPI.v1.cash_info_report.AgentVersion;
import org.quaterix.tcp.client.vikiAPI.v1.cash_info_report.CashInfoReport;
import org.quaterix.tcp.client.vikiAPI.v2.handshake.Handshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUpdateThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(CheckUpdateThread.class);

    private IdCounter idCounter;
    private ProxyModel model;
    /**
     * Default of 1000 * 60 * 3 = 180000 ms, or 3 minutes; the constructor always replaces it with
     * sleepTime.
     */
    private long timeInterval = 1000 * 60 * 3;
    /**
     * Set once a download succeeds and not reset in this class, so later cycles with the same
     * pending update skip the download and go straight to the task file or the notification.
     */
    private boolean softwareAgentLoaded = false;
    private boolean autoUpdate = false;
    /**
     * Same latch as softwareAgentLoaded, for the KKT firmware download.
     */
    private boolean firmwareKKTLoaded = false;
    /**
     * Becomes true the first time the registration check passes and stays true even if
     * registration is later lost; the update branches use it to decide whether to poll the hub
     * again.
     */
    private boolean KktRegistered = false;
    /**
     * Makes the ppp-down branch log and send GUI_OFF once per outage; it is reset each time ppp is
     * seen up.
     */
    private boolean pppStartLog = false;
    /**
     * Fixed id used for every UpdateCmd, unlike RegisterCmd, which takes a new id from idCounter
     * each time.
     */
    private int id_command = 50;

    public CheckUpdateThread(long sleepTime, boolean autoUpdate, ProxyModel model) {
        this.timeInterval = sleepTime;
        this.autoUpdate = autoUpdate;
        // The counter comes from the model, so ids are shared with other users of that model.
        idCounter = model.getIdCounter();
        this.model = model;
    }

    @Override
    public void run() {
        LOG.debug("CheckUpdateThread start - timeInterval {} ms", timeInterval);
        LOG.error("Wait start TCP connection....");
        // Waits in 2-second steps only while ppp is down and the read-task-files flag is true; if
        // the flag is false the wait is skipped even without ppp. An interrupt here is caught and
        // ignored, and Thread.sleep clears the interrupt flag when it throws, so the interrupt
        // does not end the main loop.
        while (!model.getHardwareChecker().isPppStarted() && model.isReadTaskFiles()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
        LOG.error("--------------- ppp started {} readed task {}", model.getHardwareChecker().isPppStarted(), model.isReadTaskFiles());
        LOG.debug("CheckUpdateThread post Handshake");
        // One handshake is posted before the loop, whatever the ppp state is after the wait.
        new PostHandShake(new Handshake()).post();

        // Thread.interrupted() clears the flag as it tests it; each sleep below sets the flag
        // again when interrupted, so the next test ends the loop.
        while (!Thread.interrupted()) {
            try {
                if (model.getHardwareChecker().isPppStarted()) {
                    pppStartLog = false;
                    // Built each cycle; its cash info data also supplies the KKT version and
                    // product name for the firmware check below.
                    CashInfoReport cashInfoReport = new CashInfoReport(true);

                    if (model.getKktTransferStatus().getIsRegistered()) {
                        KktRegistered = true;
                        LOG.debug("CheckUpdateThread post CashInfoReport");
                        new PostCashInfoReport(cashInfoReport).post();

                        LOG.debug("Make Poll HUB");
                        // Sends any queued task results and fetches hub tasks; its boolean result
                        // is not used here.
                        checkUpdateTask();
                    } else {
                        LOG.debug("KKT is not registered, CashInfoReport is not posted");
                    }
                    LOG.debug("Check updates for client...");
                    // Asks the server for an agent update based on the running agent version.
                    GetUpdateData getUpdateData = new GetUpdateData(new RequestUpdateClient(new AgentVersion().getVersion()));
                    RequestUpdateResponse requestUpdateClientResponse = getUpdateData.get();
                    // A null response also skips the KKT check: the cycle sleeps and starts again
                    // from the top.
                    if (requestUpdateClientResponse == null) {
                        LOG.debug("Error read updates for agent");
                        try {
                            Thread.sleep(timeInterval);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    }

                    // An empty newVersion string means no update; a null one would throw
                    // NullPointerException into the outer catch, which logs it and sleeps.
                    if (!requestUpdateClientResponse.getNewVersion().equals("")) {
                        LOG.debug("Server have updates for agent");
                        // A failed download leaves the flag false, so the next cycle with an
                        // update tries it again.
                        if (!softwareAgentLoaded) {
                            try {
                                SoftFirmWareUpdater.getInstance().loadAgentSoftware(requestUpdateClientResponse);
                                softwareAgentLoaded = true;
                            } catch (IOException e) {
                                LOG.error("Error load Agent software {}", e.getMessage());
                            }
                        }
                        if (softwareAgentLoaded) {
                            // With autoUpdate the update is only queued as an update_agent task
                            // file, which CheckUpdateFile reads; create runs again on each cycle
                            // while the update stays pending.
                            if (autoUpdate) {
                                LOG.debug("Start auto update agent write task");
                                TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.update_agent.toString());
                                try {
                                    taskDataFileCreator.create();
                                } catch (IOException e) {
                                    LOG.error("Error create task update_agent file {}", e);
                                }
                            } else {
                                // Without autoUpdate the hub is polled once more, but only once a
                                // registration has been seen.
                                if (KktRegistered) {
                                    LOG.debug("KKT is registered - Check update task from HUB");
                                    checkUpdateTask();
                                }
                                // The tray command is queued only when the GUI is running; the id
                                // is always id_command.
                                if (model.isStartGui()) {
                                    LOG.debug("Send command to update at GUI tray");
                                    UpdateCmd updateCmd = new UpdateCmd(id_command, UpdateCmd.UpdateFlag.UPDATE_AGENT.toString());
                                    GuiClientTrafficHolder.getInstance().addToSendData(updateCmd.getCommand());
                                }
                            }
                        } else LOG.debug("Software for agent is not loaded");
                    } else LOG.debug("Server is not have updates for agent");

                    LOG.debug("Check updates for KKT...");
                    LOG.debug("KKT version : {}", cashInfoReport.getCashInfoData().getKktVersion());
                    // The KKT request takes the version and product name from this cycle's
                    // CashInfoReport.
                    getUpdateData = new GetUpdateData(new RequestUpdateKKT(cashInfoReport.getCashInfoData().getKktVersion(),
                            cashInfoReport.getCashInfoData().getProductName()));
                    RequestUpdateResponse requestUpdateKKTResponse = getUpdateData.get();
                    // A null KKT response ends the cycle early, with the same sleep as the normal
                    // path.
                    if (requestUpdateKKTResponse == null) {
                        LOG.debug("Error read updates for KKT");
                        try {
                            Thread.sleep(timeInterval);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    }
                    // Same pattern as the agent block, with the firmware latch, update_kkt task
                    // files and the UPDATE_KKT flag.
                    if (!requestUpdateKKTResponse.getNewVersion().equals("")) {
                        LOG.debug("Server have updates for KKT");
                        if (!firmwareKKTLoaded) {
                            try {
                                SoftFirmWareUpdater.getInstance().loadKKTFirmware(requestUpdateKKTResponse);
                                firmwareKKTLoaded = true;
                            } catch (IOException e) {
                                LOG.error("Error load KKT firmware {}", e.getMessage());
                            }
                        }
                        if (firmwareKKTLoaded) {
                            if (autoUpdate) {
                                LOG.debug("Start auto update KKT write task");
                                TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.update_kkt.toString());
                                try {
                                    taskDataFileCreator.create();
                                } catch (IOException e) {
                                    LOG.error("Error create task update_kkt file {}", e);
                                }
                            } else {
                                if (KktRegistered) {
                                    LOG.debug("KKT is registered - Check update task from HUB");
                                    checkUpdateTask();
                                }
                                if (model.isStartGui()) {
                                    LOG.debug("Send command to update at GUI tray");
                                    UpdateCmd updateCmd = new UpdateCmd(id_command, UpdateCmd.UpdateFlag.UPDATE_KKT.toString());
                                    GuiClientTrafficHolder.getInstance().addToSendData(updateCmd.getCommand());
                                }
                            }
                        } else LOG.debug("Firmware for KKT is not loaded");
                    } else LOG.debug("Server is not have updates for KKT");

                    // Normal end of a ppp-up cycle; an interrupt sets the flag again so the loop
                    // test stops the thread.
                    try {
                        Thread.sleep(timeInterval);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // Only the first cycle of an outage tells the GUI; later ppp-down cycles just
                    // sleep.
                    if (!pppStartLog) {
                        pppStartLog = true;
                        LOG.debug("PPP is not started...");
                        // Takes a new id from the shared counter each time, unlike UpdateCmd.
                        RegisterCmd registerCmd = new RegisterCmd(idCounter.getId(), "GUI_OFF");
                        GuiClientTrafficHolder.getInstance().addToSendData(registerCmd.getCommand());
                    }
                    try {
                        Thread.sleep(timeInterval);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (Exception e) {
                // Any exception in a cycle, from the posts, the update requests or the file work,
                // is logged by message only and followed by the same sleep, so the loop keeps
                // running.
                LOG.error("CheckUpdateThread error {}", e.getMessage());

                try {
                    Thread.sleep(timeInterval);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        LOG.error("CheckUpdateThread end" );
    }

    /**
     * Drains all queued TaskResults from ServerTrafficHolder into one Poll, posts it, and on an OK
     * result deletes four files for each sent task id. Tasks in the response are queued back on
     * ServerTrafficHolder. Returns true only when the response carries at least one task; a null
     * response, an empty task list or any exception gives false.
     */
    private boolean checkUpdateTask() {
        LinkedList<TaskResult> taskResults = new LinkedList<>();
        TaskResult taskResult;

        // poll returns null once the queue is empty, which ends the drain; results added after
        // that wait for the next poll.
        while ((taskResult = ServerTrafficHolder.getInstance().getResult()) != null) {
            taskResults.add(taskResult);
            LOG.debug("Put taskResult {} in request ", taskResult.getTask_id());
        }

        PollResponse pollResult;
        try {
            // An empty Poll is still posted, so hub tasks are fetched even when there is nothing
            // to report.
            if (!taskResults.isEmpty()) pollResult = new PostPoll(new Poll(taskResults)).post();
            else pollResult = new PostPoll(new Poll()).post();

            if (pollResult == null) return false;

            LOG.debug("Post Poll result- " + pollResult.getResult() + " " + pollResult.getResponseTasks());

            // Files are deleted only after the hub answers OK, so for any other answer the task
            // files stay on disk.
            if (pollResult.getResult().equals("OK") && taskResults != null) {
                for (TaskResult result : taskResults) {
                    // Each task id is deleted from all four file kinds, KKT and agent, result and
                    // data, whatever the task was for.
                    TaskDataFileReader taskDataFileReader = new TaskDataFileReader(FileNames.upd_kkt_task_result.toString());
                    taskDataFileReader.deleteTaskFile(result.getTask_id());
                    taskDataFileReader = new TaskDataFileReader(FileNames.upd_kkt_task_data.toString());
                    taskDataFileReader.deleteTaskFile(result.getTask_id());
                    taskDataFileReader = new TaskDataFileReader(FileNames.upd_agent_task_result.toString());
                    taskDataFileReader.deleteTaskFile(result.getTask_id());
                    taskDataFileReader = new TaskDataFileReader(FileNames.upd_agent_task_data.toString());
                    taskDataFileReader.deleteTaskFile(result.getTask_id());
                }

            }

            // A null task list skips the queueing and falls through to return false.
            if (pollResult.getResponseTasks() != null) {
                for (Task task : pollResult.getResponseTasks().getTasks()) {
                    ServerTrafficHolder.getInstance().addTask(task);
                }
                // The tasks are already queued at this point; the return value only reports
                // whether the list had any.
                if (!pollResult.getResponseTasks().getTasks().isEmpty()){
                    LOG.debug("Task from HUB was sent to TaskResolver");
                    return true;
                }
            }
            LOG.debug("No task from HUB");
            return false;
        } catch (Exception e) {
            // Failures are logged at debug level and reported as false, so a failing poll does not
            // stop the caller's loop.
            LOG.debug("Error poll task from HUB {}",e);
            return false;
        }


    }
}

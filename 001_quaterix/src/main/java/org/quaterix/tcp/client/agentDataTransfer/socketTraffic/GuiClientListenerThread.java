/*
 * Runs the command loop that serves the GUI. It waits until the hardware checker reports the PPP
 * link as started, checks registration once, and then polls the shared read queue every 50 ms.
 * Each string is parsed into a BaseCommand and handled by name: cmd_unregister, cmd_register or
 * cmd_update. Each reply is queued for the GUI with the request's id, so the GUI can match it.
 * When the link drops, the flags are reset and a single GUI_OFF register command is queued; when
 * the link comes back, the registration check and a handshake run again.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.io.IOException;

import org.quaterix.ProxyModel;
import org.quaterix.tcp.client.agentDataTransfer.commands.BaseCommand;
import org.quaterix.tcp.client.agentDataTransfer.commands.RegisterCmd;
import org.quaterix.tcp.client.agentDataTransfer.commands.UnregisterCmd;
import org.quaterix.tcp.client.agentDataTransfer.commands.UpdateCmd;
import org.quaterix.tcp.client.agentDataTransfer.utils.CommandParser;
import org.quaterix.tcp.client.clientMethods.PostCashInfoReport;
import org.quaterix.tcp.client.clientMethods.PostHandShake;
import org.quaterix.tcp.client.clientMethods.PostRegister;
import org.quaterix.tcp.client.clientMethods.PostUnregister;
import org.quaterix.tcp.client.serverDataTransfer.CheckUpdateFile;
import org.quaterix.tcp.client.serverDataTransfer.FileNames;
import org.quaterix.tcp.client.serverDataTransfer.TaskDataFileCreator;
import org.quaterix.tcp.client.vikiAPI.RequestResult;
import org.quaterix.tcp.client.vikiAPI.v1.cash_info_report.CashInfoReport;
import org.quaterix.tcp.client.vikiAPI.v1.register.Register;
import org.quaterix.tcp.client.vikiAPI.v1.register.RegisterResponse;
import org.quaterix.tcp.client.vikiAPI.v1.unregister.UnRegister;
import org.quaterix.tcp.client.vikiAPI.v2.handshake.Handshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//класс основной функциональности программы, а именно выполнение команд, принятых от GUI программы
public class GuiClientListenerThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(GuiClientListenerThread.class);
    private ProxyModel model;
    /**
     * Starts true so that the first command triggers a handshake. After a successful unregister it
     * is set back to true, so the next command handshakes again.
     */
    private boolean needHandShake= true;
    /**
     * Cleared while the link is down, so that when the link returns the loop runs both the status
     * check and a handshake.
     */
    private boolean checkRegistered= false;
    /**
     * Makes sure GUI_OFF is queued only once per outage; it is reset whenever the link is up.
     */
    private boolean sendOffGui= false;

    private final long pollPause= 60000;
    private long timePoint= 0;
    public GuiClientListenerThread(ProxyModel model){
        this.model= model;
    }

    /**
     * Runs a status thread with a 2000 ms timeout and spins until that thread ends, so the caller
     * blocks for at least about 2 s plus the time to read the status. The status thread itself
     * queues the GUI_OK or GUI_NO reply.
     */
    private void checkRegisteredKKT(){
        LOG.error("Start request KKT Status");
        KktMonitorStatusThread kktMonitorStatusThread= new KktMonitorStatusThread(2000, model);
        kktMonitorStatusThread.start();
        checkRegistered= true;
        while(kktMonitorStatusThread.isAlive());
    }

    private void makeHandShake() {
        LOG.debug("GuiClientListenerThread post Handshake");
        PostHandShake postHandShake = new PostHandShake(new Handshake());
        postHandShake.post();
        // The flag is cleared whatever post returns, because the result is not checked.
        needHandShake= false;
    }

    @Override
   public void run() {
        LOG.error("Start GuiClientListenerThread");
        LOG.error("Wait start TCP connection....");
        // Polls every 2 s and ignores interrupts, so only the link coming up ends this wait.
        while(!model.getHardwareChecker().isPppStarted()){
            try { Thread.sleep(2000); } catch (InterruptedException e) { }
        }
        // This first check sets checkRegistered but does no handshake; the handshake happens
        // later, on the first command, because needHandShake starts true.
        checkRegisteredKKT();
       while(!Thread.interrupted()){
           try{
               if (model.getHardwareChecker().isPppStarted()) {
                   sendOffGui = false;
                    if(!checkRegistered) {
                        checkRegisteredKKT();
                        makeHandShake();
                    }
                   // poll does not block and returns null when the queue is empty, which leads to
                   // the 50 ms sleep below.
                   String strCommand = GuiClientTrafficHolder.getInstance().getReadedData();
                   if (strCommand != null) {
                       try {
                           if (needHandShake) { makeHandShake(); }
                           BaseCommand baseCommand = CommandParser.getInstance().parse(strCommand);
                           if (baseCommand == null) {
                               LOG.error("GuiClientListenerThread command parse error - baseCommand = null");
                           } else {
                               // On a result containing OK, the KKT is marked unregistered, a new
                               // handshake is forced, the reply is queued, and the status is
                               // checked again, which queues another register command with the new
                               // status. On any other result, only the reply carrying the result
                               // text is queued.
                               if (baseCommand.getName().equals("cmd_unregister")) {
                                   PostUnregister postUnregister = new PostUnregister(new UnRegister());
                                   RequestResult result = postUnregister.post();
                                   if(result.getResult().contains("OK")) {
                                       ProxyModel.getPiritReaderWriter().setKktRegistered(false);
                                       needHandShake = true;
                                       UnregisterCmd unregisterCmd = new UnregisterCmd(baseCommand.getId(), result.getResult());
                                       GuiClientTrafficHolder.getInstance().addToSendData(unregisterCmd.getCommand());

                                       checkRegisteredKKT();
                                   }
                                   else{
                                       UnregisterCmd unregisterCmd = new UnregisterCmd(baseCommand.getId(), result.getResult());
                                       GuiClientTrafficHolder.getInstance().addToSendData(unregisterCmd.getCommand());
                                   }

                               } else if (baseCommand.getName().equals("cmd_register")) {
                                   // For cmd_register, the command data is the pin.
                                   String pin = baseCommand.getData();
                                   PostRegister postRegister = new PostRegister(new Register(pin));
                                   RegisterResponse result = postRegister.post();
                                   // On OK, the KKT is marked registered, a cash info report is
                                   // posted and the status is checked again. The reply at the next
                                   // step is queued in both cases.
                                   if (result.getResult().contains("OK")) {
                                       ProxyModel.getPiritReaderWriter().setKktRegistered(true);
                                       LOG.debug("Post CashInfoReport");
                                       PostCashInfoReport postCashInfoReport = new PostCashInfoReport(new CashInfoReport(true));
                                       LOG.debug("Post Cash_info_report result - {}",postCashInfoReport.post());

                                       checkRegisteredKKT();
                                   }
                                   RegisterCmd registerCmd = new RegisterCmd(baseCommand.getId(), result.getResult());
                                   GuiClientTrafficHolder.getInstance().addToSendData(registerCmd.getCommand());
                               }
                               else if (baseCommand.getName().equals("cmd_update")) {
                                   // The checker is created before the task file is written, and
                                   // it is started only after the 2 s pause below.
                                   CheckUpdateFile checkUpdateFile = new CheckUpdateFile(model);
                                   LOG.debug("Start update from GUI...");
                                   UpdateCmd updateCmd = new UpdateCmd(baseCommand.getId(), baseCommand.getData().toString());
                                   // The data is compared with the enum constant names
                                   // UPDATE_AGENT and UPDATE_KKT. For any other value no task file
                                   // is made, but the checker is still started.
                                   if(updateCmd.getData().equals(UpdateCmd.UpdateFlag.UPDATE_AGENT.toString())) {
                                       TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.update_agent.toString());
                                       try { taskDataFileCreator.create();} catch (IOException e) { LOG.error("Error create task update_agent file {}", e); }
                                   }
                                   if(updateCmd.getData().equals(UpdateCmd.UpdateFlag.UPDATE_KKT.toString())) {
                                       TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(FileNames.update_kkt.toString());
                                       try { taskDataFileCreator.create();} catch (IOException e) { LOG.error("Error create task update_kkt file {}", e); }
                                   }
                                   // An interrupt during this pause is swallowed.
                                   try { Thread.sleep(2000); } catch (InterruptedException e) {}
                                   checkUpdateFile.start();
                               }
                           }
                       } catch (Exception e) {
                           // Any failure while handling a command is logged, including a null
                           // result from a post, and the loop then pauses for 2 s. An interrupt
                           // during that pause goes to the outer catch.
                           LOG.error("GuiClientListenerThread command process error {}", e.getMessage());
                           Thread.sleep(2000);
                       }
                   } else {Thread.sleep(50); }
               } else { checkRegistered= false;
                        if(!sendOffGui) {
                             sendOffGui= true;
                             // Uses the current value of the id counter without incrementing it.
                             RegisterCmd registerCmd = new RegisterCmd(model.getIdCounter().getId(), "GUI_OFF");
                             GuiClientTrafficHolder.getInstance().addToSendData(registerCmd.getCommand());
                        }

                        Thread.sleep(200);
               }
           }catch (InterruptedException ie){
               LOG.error("GuiClientListenerThread error",ie.getMessage());
               // Thread.interrupted() cleared the flag, so it is set again here; otherwise the
               // while condition would not end the loop.
               Thread.currentThread().interrupt();
           }
       }
       LOG.error("GuiClientListenerThread stopped");
    }
}

/*
 * Performs a one-shot KKT status check. If the link is up, it reads the registered flag from the
 * printer reader/writer, stores it in the model's KktTransferStatus, and queues a register command
 * with GUI_OK or GUI_NO and the current id. A read that throws is retried every 5 s. The thread
 * then sleeps for timeOut before ending, so a caller waiting on isAlive blocks for that time even
 * when the link is down.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import org.quaterix.ProxyModel;
import org.quaterix.tcp.client.agentDataTransfer.commands.IdCounter;
import org.quaterix.tcp.client.agentDataTransfer.commands.RegisterCmd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//класс для проверки статуса ККТ на данный момент
public class KktMonitorStatusThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(KktMonitorStatusThread.class);
    private IdCounter idCounter;
    /**
     * The constructor always overwrites this default.
     */
    private long timeOut= 5000;
    private boolean checkSuccess= false;
    private ProxyModel model;
    public KktMonitorStatusThread(long timeOut, ProxyModel model){
        this.timeOut= timeOut;
        idCounter= model.getIdCounter();
        this.model= model;
    }

    @Override
    public void run() {
        LOG.error("Start KktMonitorStatusThread");
        if(model.getHardwareChecker().isPppStarted()) {
            // The loop repeats only while the read or the queuing throws. An interrupt during the
            // retry pause is logged and does not end the loop.
            while(!checkSuccess) {
                try {
                    LOG.debug("KktMonitorStatusThread - check registered");
                    model.getKktTransferStatus().setIsRegistered(ProxyModel.getPiritReaderWriter().getKktIsRegistered());
                    // Set before the reply is built; if building or queuing the reply throws, the
                    // flag is reset to false below and the whole check repeats.
                    checkSuccess = true;
                    String result="GUI_NO";
                    if (model.getKktTransferStatus().getIsRegistered()){
                        result="GUI_OK";
                    }
                    // getId does not advance the counter, so the reply carries whatever value the
                    // counter already holds.
                    RegisterCmd registerCmd= new RegisterCmd(idCounter.getId(), result);
                    GuiClientTrafficHolder.getInstance().addToSendData(registerCmd.getCommand());
                    LOG.debug("KktMonitorStatusThread - check registered successful");
                } catch (Exception e) {
                    checkSuccess = false;
                    LOG.error("Error get status of registered KKT {} {}", e.getMessage(), e.getLocalizedMessage());
                    try { Thread.sleep(5000); } catch (InterruptedException e1) {
                        LOG.error("KktMonitorStatusThread sleep interrupted");
                    }
                }
            }
        }
        // Thread.interrupted() clears the interrupt flag, so an interrupt here is discarded.
        try { Thread.sleep(timeOut); } catch (InterruptedException e) { Thread.interrupted(); }
        LOG.error("End KktMonitorStatusThread");
    }
}

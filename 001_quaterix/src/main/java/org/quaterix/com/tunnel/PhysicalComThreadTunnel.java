/*
 * Relays bytes between the physical printer port and the model: chunks read here go to the virtual
 * tunnel's queue, and data queued for the physical side is written here. The constructor attaches
 * the receive listener before run is started. run repeats send, read and a short idle pause, and
 * has three recovery paths driven by the hardware checker: printer disconnected, an explicit
 * reconnect request, and any other exception.
 */
package org.quaterix.com.tunnel;

import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;

/**
 * Физический канал позволяет перенаправлять трафик между виртуальным каналом
 * и физическим (непосредственно устройству).
 */
public class PhysicalComThreadTunnel extends ComThreadBaseTunnel implements Runnable {

    public PhysicalComThreadTunnel(ProxyModel model) throws Exception {
        this.model = model;
        connector = model.getPhysicalConnector();
        init();
    }

    @Override
    ComConnector getConnector() {
        return connector;
    }

    @Override
    String getLogPrefix() {
        return "P";
    }

    @Override
    byte[] getDataToSend() {
        return model.getByteArrayToPhysicTunnel();
    }

    @Override
    void addDataToSend(byte[] buffer) {
        model.sendCommandToVirtualTunnel(buffer);
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        worker.setName("PhysicalComThreadTunnel");
        LOG.debug(logMark + " Physical Tunnel started");
        long lastTick = 0;
        // Thread.interrupted clears the flag as it reads it, which is why the InterruptedException
        // handler below sets it again: the next check then ends the loop.
        while (!Thread.interrupted()) {
            try {
                // With logTick on, a tick is logged at most once per 500 ms; lastTick starts at 0,
                // so the first pass logs.
                if (System.currentTimeMillis() > lastTick + 500 && logTick) {
                    LOG.debug(logMark + " ****  P tunnel TICK  ***");
                    lastTick = System.currentTimeMillis();
                }


                sendToConnector();
                boolean needPause = readFromConnector();
                if (!model.getHardwareChecker().isFiscalPrinterConnected()) {
                    if (getConnector().getSerialPort().isOpened()) {
                        boolean checkMask = false;
                        try {
                            try {
                                 // The listener is removed and the port closed only when clearing
                                 // the event mask succeeds; if it fails, the port is left open.
                                 checkMask = getConnector().getSerialPort().setEventsMask(0);
                            }catch(SerialPortException e){
                                LOG.error(logMark + " P can not set event mask 0 {}", e);
                            }

                            if (checkMask) {
                                getConnector().getSerialPort().removeEventListener();
                                getConnector().getSerialPort().closePort();
                            }
                        } catch (SerialPortException e) {
                            LOG.error(logMark + " P RemoveEventListener error {}", e);
                        }
                    }
                    LOG.debug(logMark + " {}C wait connection... ", getLogPrefix());
                    // Polls every 100 ms, with no timeout, until the printer is reported connected
                    // again.
                    while (!model.getHardwareChecker().isFiscalPrinterConnected()) {
                        Thread.sleep(100);
                    }
                    // A pending mode change ends run altogether after a one-second pause, instead
                    // of reconnecting.
                    if (model.getHardwareChecker().isNeedChangeMode()) {
                        Thread.sleep(1000);
                        break;
                    }
                    // After reconnecting, init attaches a fresh reader, the reconnect flag is
                    // cleared so the check below does not reopen the port again, and the model's
                    // queues are emptied before relaying resumes.
                    getConnector().reconnect();
                    init();
                    model.getHardwareChecker().setNeedReconnect(false);
                    model.clearQueues();
                }
                if (model.getHardwareChecker().isNeedReconnect()) {
                    LOG.info(logMark + " {}C info from {}", getLogPrefix(), "HardwareChecker");
                    // This path reopens the connector without calling init, so no new PortReader
                    // is attached here.
                    getConnector().reconnect();
                    model.getHardwareChecker().setNeedReconnect(false);
                }
                // The 10 ms pause happens only on passes that forwarded nothing.
                if (needPause) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOG.error(logMark + " ", e);
                try {
                    // Any other failure closes the port, waits one second, reopens it and
                    // re-registers the listener; an interrupt during that wait leaves the loop
                    // directly.
                    getConnector().close();
                    Thread.sleep(1000);
                    getConnector().reconnect();
                    init();
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
        LOG.debug(logMark + " Physical Tunnel finished");
    }

}

/*
 * Mirrors the physical tunnel for the virtual port: bytes read here are queued for the physical
 * tunnel, and bytes queued for the virtual side are written here. run repeats send and read, with
 * a 10 ms pause when nothing was read. Recovery here follows the hardware checker's traffic flag
 * rather than printer presence. Any other exception triggers close, a one-second wait, reconnect
 * and init.
 */
package org.quaterix.com.tunnel;

import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;

/**
 * Виртуальный канал позволяет перенаправлять трафик между сплит-адаптером
 * и виртуальным com-портом который видит драйвер
 *
 */
public class VirtualComThreadTunnel  extends ComThreadBaseTunnel implements Runnable {

    public VirtualComThreadTunnel(ProxyModel model)  throws Exception {
        this.model      = model;
        connector = model.getVirtualConnector();
        this.logMark = model.getLogMark();
        init();
    }

    @Override
    ComConnector getConnector() {
        return connector;
    }

    @Override
    String getLogPrefix() {
        return "V";
    }

    @Override
    byte[] getDataToSend() {
        return model.getByteArrayToVirtualTunnel();
    }

    @Override
    void addDataToSend(byte[] buffer){
        model.sendCommandToPhysicalTunnel(buffer);
    }

    @Override
    public void run()
    {
        worker = Thread.currentThread();
        worker.setName("VirtualComThreadTunnel");
        LOG.info(logMark + " Virtual Tunnel started");
        long lastTick = 0;
        while (!Thread.interrupted())
        {
            // Each pass writes at most one queued buffer before draining received chunks.
            try
            {
                if (System.currentTimeMillis() > lastTick + 500 && logTick) {
                    LOG.info(logMark + " ****  V tunnel TICK  ***");
                    lastTick = System.currentTimeMillis();
                }

                sendToConnector();
                boolean needPause = readFromConnector();
                // Without traffic, the port is closed and the flag is polled every 100 ms with no
                // timeout; once traffic resumes, the connector is reopened and init attaches a
                // fresh reader.
                if (!model.getHardwareChecker().isHaveTraffic()){
                    LOG.debug(logMark + " {}C wait traffic... ", getLogPrefix());
                    getConnector().close();
                    while (!model.getHardwareChecker().isHaveTraffic()){
                        Thread.sleep(100);
                    }
                    getConnector().reconnect();
                    init();
                }

                if (needPause) {
                    Thread.sleep(10);
                }
            }
            catch(InterruptedException e)
            {
                // Setting the flag again makes the next Thread.interrupted check end the loop.
                Thread.currentThread().interrupt();
            }
            catch(Exception e)
            {
                LOG.error("", e);
                // Close, one-second wait, reopen and new listener; an interrupt during the wait
                // ends run.
                try {
                    getConnector().close();
                    Thread.sleep(1000);
                    getConnector().reconnect();
                    init();
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
        LOG.info(logMark + " Virtual Tunnel finished");
    }
}

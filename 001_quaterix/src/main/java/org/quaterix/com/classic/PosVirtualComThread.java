/*
 * Bridges the POS virtual serial port and TCP. A PortReader registered as the jssc event listener
 * collects incoming bytes, and readFromConnector forwards each chunk to
 * model.sendCommandToIPCashTcp. Each round, run() also writes one byte array queued by
 * model.getCommandToPos to the port and then sleeps about 10 ms. The loop runs until the thread is
 * interrupted, either by stopThread() or by the thread itself after any exception.
 */
package org.quaterix.com.classic;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.quaterix.com.tunnel.PortReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для обмена данными между виртуальным портом кассы и TCP.
 */
public class PosVirtualComThread implements Runnable {

    private final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

    private ProxyModel model;
    private ComConnector comConnector;
    private String logPrefix = " Pos V ";
    private boolean logTick = false;
    private String logMark = "";
    /**
     * Holds the last chunk taken from the port reader.
     */
    private byte[] tempbuffer = null;

    private PortReader tunnelPortReader;

    /**
     * volatile so that stopThread(), called from another thread, sees the thread stored by run().
     */
    private volatile Thread worker;

    public PosVirtualComThread(ProxyModel model) {
        this.model = model;
        this.comConnector = model.getPosVirtualConnector();
        init();
    }

    /**
     * Opens the port only if it is closed, then subscribes the reader to received-character
     * events. A SerialPortException is only logged, and the constructor still completes.
     */
    private void init(){
        logMark = comConnector.getLogMark();
        this.tunnelPortReader = new PortReader(this.comConnector.getSerialPort(),logPrefix,logMark);
        try {
            if (!comConnector.getSerialPort().isOpened()) {
                comConnector.getSerialPort().openPort();
            }
            this.comConnector.getSerialPort().addEventListener(this.tunnelPortReader,SerialPort.MASK_RXCHAR);
        } catch (SerialPortException e) {
            LOG.error("Error {}",e);
        }
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        byte[] buffer = new byte[4096];
        while (!Thread.interrupted()) {
            try {
                byte packet[] = null;
                // Writes at most one queued packet per round, before draining the received data.
                if ((packet = model.getCommandToPos()) != null) {
                    sendToConnector(comConnector, packet);
                }
                readFromConnector(comConnector);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    // Setting the interrupt flag again makes the while condition end the loop.
                    Thread.currentThread().interrupt();
                }
            } catch (Exception e) {
                LOG.error("Error {}",e);
                // Any exception interrupts the thread, so a single failure ends the bridge.
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean readFromConnector(ComConnector connector) throws Exception{
        boolean needPause = true;
            try {
                // Drains every chunk the reader has, but only while the printer is reported
                // connected; otherwise the data stays in the reader.
                while (!Thread.currentThread().isInterrupted() && this.model.getHardwareChecker().isFiscalPrinterConnected()
                        && this.tunnelPortReader.isHaveData()) {
                    tempbuffer = this.tunnelPortReader.getBuffer();
                    if (tempbuffer != null && tempbuffer.length > 0) {
                        int read = tempbuffer.length;
                        // Forwards a new array with the chunk's exact length.
                        byte[] buffer = new byte[read];

                        System.arraycopy(tempbuffer, 0, buffer, 0, tempbuffer.length);

                        LOG.info(this.logMark + "{} read --> {}", this.logPrefix, new ByteArrayLog(buffer, read));
                        model.sendCommandToIPCashTcp(buffer);
                        needPause = false;
                    }
                }
                if (model.getHardwareChecker().isNeedReconnect() && connector.isPhysicalPort()) {
                    connector.reconnect();
                    model.getHardwareChecker().setNeedReconnect(false);
                }
            } catch (Throwable t) {
                LOG.error(connector.getLogMark() + "{} {}", this.logPrefix, t);
                Thread.sleep(1000);
                connector.reconnect();
            }
            return needPause;
    }

    /**
     * Writes through this.comConnector; the connector argument only supplies the log mark. The
     * packet is silently dropped when it is null or the printer is disconnected.
     */
    private void sendToConnector(ComConnector connector, byte[] packet) throws IOException, SerialPortException {
        if (packet != null && model.getHardwareChecker().isFiscalPrinterConnected()) {
            this.comConnector.getSerialPort().writeBytes(packet);
            LOG.info(connector.getLogMark() + "{} send <-- {}", this.logPrefix, packet);
        }
    }

    public void stopThread() {
        if (worker != null) worker.interrupt();
    }

}

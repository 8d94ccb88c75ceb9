/*
 * Base for workers that move bytes between a serial port, supplied by the subclass through
 * getConnector, and a PackageReader. init must run first: it reads the configuration, creates the
 * port reader matching the backend, and for JSSC reopens the port until it is open and then
 * registers the reader as event listener. readFromConnector drains available data into
 * packageReader while the fiscal printer is connected, sendToConnector writes packets out, and
 * stopThread interrupts the worker.
 */
package org.quaterix.com.classic;

import org.quaterix.ProxyModel;
import org.quaterix.SystemInfo;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.quaterix.com.serialio.CommonPortReader;
import org.quaterix.com.serialio.PortReaderJssc;
import org.quaterix.com.serialio.PortReaderRxTx;
import org.quaterix.com.serialio.SerialPortJssc;
import org.quaterix.config.ContextStore;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.utils.PiritCommands;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComThreadBase {

    protected final Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * packageReader and model are used here but never assigned, so subclasses must set them before
     * init and reading.
     */
    protected PackageReader packageReader;
    protected ProxyModel model;
    /**
     * Its type matches the backend picked in init, and it is null until init runs.
     */
    private CommonPortReader tunnelPortReader;
    private SystemInfo info = new SystemInfo();
    protected boolean tinyCore = info.isTinyCore();
    protected ProxyConfig proxyConfig;
    /**
     * Volatile so stopThread, called from another thread, sees the worker assigned elsewhere.
     */
    protected volatile Thread worker;

    abstract ComConnector getConnector();

    protected void init() {
        proxyConfig = (ProxyConfig) ContextStore.getInstance().get(ProxyConfig.class.getSimpleName());

        if ( ! info.useRxTxLib(proxyConfig.getSerialLibValue()) ) {
            tunnelPortReader = new PortReaderJssc(getConnector().getSerialPort());

            try {
                SerialPortJssc serialPortJssc = (SerialPortJssc) this.getConnector().getSerialPort();
                // Retries directOpenPort and hwReset every 2 s until the port reports open. On
                // interrupt it restores the flag and returns without registering the listener.
                while( ! (serialPortJssc.isOpened()) ) {
                    try {
                        getConnector().directOpenPort();
                        getConnector().hwReset();
                        log.info("{} Com port name {} opened", model.getLogMark(), getConnector().getPortName());
                    } catch ( Exception e) {
                        log.error("Error on open port", e);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // 1 - событие получения данных (RXCHAR)
                serialPortJssc.addEventListener((PortReaderJssc) tunnelPortReader, 1);
                log.info("{} Com port add event listener {} ", model.getLogMark(), getConnector().getPortName());

            } catch ( Exception e) {
                log.error("Error on open port", e);
            }
        } else {
            tunnelPortReader = new PortReaderRxTx(getConnector().getSerialPort());
        }
    }


    /**
     * Returns true when nothing was read, so the caller can pause. It loops while the thread is
     * not interrupted, the printer is connected and the reader reports data. Any Throwable is
     * logged and followed by a 1 s wait and a reconnect, and then needPause is returned, which is
     * still true unless an earlier pass read bytes.
     */
    protected boolean readFromConnector(ComConnector connector, byte[] buffer) throws Exception {
        boolean needPause = true;

        try {
            while (!Thread.currentThread().isInterrupted() && model.getHardwareChecker().isFiscalPrinterConnected() &&
                    tunnelPortReader.isHaveData()) {

                int read = readFromConnector(buffer);

                if (read > 0) {
                    readData(read, buffer);
                    needPause = false;
                }
            }
        } catch (Throwable t) {
            log.error("", t);
            Thread.sleep(1000);
            connector.reconnect();
        }

        return needPause;
    }

    protected void readData(int read, byte[] buffer) throws InterruptedException {
        log.debug("--> {}", ByteArrayLog.onlyHex(buffer, read));
        packageReader.write(buffer, read);
    }

    /**
     * RXTX reads directly into buffer, while JSSC copies the chunk collected by the listener. With
     * a 5-byte chunk, buffer[0..4] is filled and 5 is returned. The buffer must be at least as
     * long as the chunk, or arraycopy throws and the caller reconnects.
     */
    private int readFromConnector(byte[] buffer) throws Exception {

        if ( info.useRxTxLib(proxyConfig.getSerialLibValue()) ) {
            return tunnelPortReader.readToBuffer(buffer);
        } else {
            byte[] tempbuffer = tunnelPortReader.getBuffer();

            if (tempbuffer != null && tempbuffer.length > 0) {
                System.arraycopy(tempbuffer, 0, buffer, 0, tempbuffer.length);
                return tempbuffer.length;
            } else {
                return 0;
            }
        }
    }

    protected void sendToConnector(ComPacket packet) throws Exception {
        // A null packet is ignored, and while the printer is disconnected packets are dropped
        // without an error.
        if (packet == null) {
            return;
        }

        if (model.getHardwareChecker().isFiscalPrinterConnected()) {
            getConnector().getSerialPort().writeBytes(packet.getPacketBody());
            log.debug("<-- {}", packet);
        }
    }

    public boolean isImageCommand(ComPacket packet) {
        // True only when the packet has a command and it is listed in BINARY_COMMANDS.
        return packet.getPacketCommand() != null && PiritCommands.BINARY_COMMANDS.contains(packet.getPacketCommand());
    }

    public void stopThread() {
        if (worker != null) worker.interrupt();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}

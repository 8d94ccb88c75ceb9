/*
 * Shared machinery for the port relay threads. init() attaches a tunnel PortReader as the receive
 * listener on the subclass's connector port. readFromConnector drains what that reader has
 * gathered, and sendToConnector writes packets out. Received bytes go to the PackageReader. In
 * image mode, threads with the prefix " V " or "Cash V" push them into the model's image buffer
 * instead. Reads and writes happen only while the hardware checker reports the fiscal printer
 * connected, and stopThread interrupts the worker that the subclass's run() records.
 */
package org.quaterix.com.classic;

import java.io.IOException;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.quaterix.com.tunnel.PortReader;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComThreadBase {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    protected PackageReader packageReader;

    protected ProxyModel model;

    /**
     * Also chooses image-mode routing in readFromConnector, so the exact strings matter.
     */
    protected String logPrefix = "V";

    private byte[] tempbuffer = null;

    protected boolean logTick = false;

    private PortReader tunnelPortReader;

    protected volatile Thread worker;

    abstract ComConnector getConnector();

    protected void init() {

        tunnelPortReader = new PortReader(getConnector().getSerialPort(), logPrefix, getConnector().getLogMark());

        try {
			// Retries every two seconds until the port reports open; the sleep also follows a
			// successful open. An interrupt restores the flag and returns without adding the
			// listener.
			while (!getConnector().getSerialPort().isOpened()) {

			    try {
			        getConnector().getSerialPort().openPort();
			        getConnector().hwReset();
			        LOG.info("{} Com port name {} opened",model.getLogMark(),getConnector().getSerialPort().getPortName());

			    } catch (SerialPortException e) {
			        LOG.error("Error {}", e);
			    }

			    try {
			        Thread.sleep(2000);
			    } catch (InterruptedException e) {
			        Thread.currentThread().interrupt();
			        return;
			    }
			}
			// Listens for receive-character events only.
			getConnector().getSerialPort().addEventListener(tunnelPortReader, SerialPort.MASK_RXCHAR);
			LOG.info("{} Com port add event listener {} ",model.getLogMark(),getConnector().getSerialPort().getPortName());

        } catch (SerialPortException e) {
        	LOG.error("Error {}", e);
        }
    }

    /**
     * Returns true when no bytes were taken, telling the caller to pause.
     */
    protected boolean readFromConnector(ComConnector connector, byte[] buffer) throws Exception {

        int read = 0;

        byte[] readedBytes;

        boolean needPause = true;

        try {

            while (!Thread.currentThread().isInterrupted() && model.getHardwareChecker().isFiscalPrinterConnected() && tunnelPortReader.isHaveData()) {

                tempbuffer = tunnelPortReader.getBuffer();

                if (tempbuffer != null && tempbuffer.length > 0) {

                    model.getHardwareChecker().setUpdateBuffer(true);

                    // Each chunk overwrites the start of buffer. A chunk longer than buffer makes
                    // arraycopy throw, and the Throwable handler turns that into a reconnect.
                    System.arraycopy(tempbuffer, 0, buffer, 0, tempbuffer.length);

                    read = tempbuffer.length;

                    LOG.info(connector.getLogMark() + " -->> low level readed " + new ByteArrayLog(buffer, read));

                    if (model.isSendImageMode()) {

                        // Only the virtual-side prefixes send raw chunks to the image buffer;
                        // other threads keep parsing packets even in image mode.
                        if (logPrefix.equals(" V ") | logPrefix.equals("Cash V")) {

                            // chain buffers for virtual check image

                            readedBytes = Arrays.copyOf(buffer, read);
                            model.getImageBuffer().put(ComUtils.convertToObjects(readedBytes));

                            Thread.sleep(30);

                        } else {
                            // write to Packet Reader for physical connectors
                            packageReader.write(buffer, read);
                        }

                    } else { // Normal mode

                        packageReader.write(buffer, read);
                    }

                    needPause = false;
                }
            }

            // A reconnect requested by the hardware checker applies only to physical ports, and
            // the request is cleared after reconnect returns.
            if (model.getHardwareChecker().isNeedReconnect() && connector.isPhysicalPort()) {
                connector.reconnect();
                model.getHardwareChecker().setNeedReconnect(false);
            }

        } catch (Throwable t) {

            LOG.error(connector.getLogMark() + "{} {}", logPrefix, t);
            Thread.sleep(1000);
            connector.reconnect();

        }

        return needPause;
    }

    protected void sendToConnector(ComConnector connector, ComPacket packet) throws IOException, SerialPortException {

        if (packet != null && model.getHardwareChecker().isFiscalPrinterConnected()) {

            // Writes to this class's getConnector() port, whichever connector was passed.
            getConnector().getSerialPort().writeBytes(packet.getPacketBody());

            LOG.info(connector.getLogMark() + "{}send <-- {}", logPrefix, packet);


            if (model.isDataMonitor()) {
                sendToTrafficMonitor(packet);
            }

        }
    }

    private void sendToTrafficMonitor(ComPacket packet) {

        // Copies reach the traffic monitor only when data monitoring is on and this thread's
        // connector is not physical.
        if (getConnector().isPhysicalPort() == false) {
            model.addPrinterPacketToTrafficMonitor(packet);
        }

    }

    public boolean isImageCommand(ComPacket packet) {

        // Matches the command string against 15, 17, 18, 55 and 67; a null command is never an
        // image command.
        if ((packet.getPacketCommand() != null) && (
                packet.getPacketCommand().equals("15") | packet.getPacketCommand().equals("17") | packet.getPacketCommand().equals("18")
                        | packet.getPacketCommand().equals("55") | packet.getPacketCommand().equals("67"))) {
            return true;
        }
        return false;
    }

    public void stopThread() {
        // Has no effect before run() sets worker; the run loops stop by testing the interrupt
        // flag.
        if (worker != null) worker.interrupt();
    }

    @Override
    public String toString() {

        return getClass().getSimpleName();
    }

}

/*
 * Base worker for port discovery: it takes one PortData task from PortFinderModel, lets the
 * subclass choose which ports to probe, and enqueues a PortResult on a match. A probe opens the
 * port, sends a get-serial-number command through a SerialWriterThread, reads the reply and feeds
 * it to a PackageReader. The reader reports decoded packets back through command(), whose captured
 * serial number is the state shared with the probe.
 */
package org.quaterix.config.portFinder;

import jssc.SerialPort;

import org.quaterix.ProxyModel;
import org.quaterix.SettingsManager;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.SerialWriterThread;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class PortFinderThread extends Thread implements PackageReaderListener {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    protected ProxyConfig proxyConfig;
    private PackageReader packageReader;
    /**
     * Used by PortFinderFromListThread to decide which virtual ports to skip.
     */
    protected boolean twoFrMode;
    private String kktSerialNumber;
    protected String instanceId;

    public PortFinderThread(ProxyConfig proxyConfig, String instanceId) {
        this.proxyConfig = proxyConfig;
        this.twoFrMode = ComUtils.checkConfigForTwoPrinters(proxyConfig);
        this.packageReader = new PackageReader(false, this);
        this.instanceId = instanceId;
    }

    @Override
    public void run() {
        // Tags this thread's log entries with the instance id.
        MDC.put("MARK", instanceId);
        PortData portData;
        while (!Thread.interrupted()) {
            if ((portData = PortFinderModel.getInstance().pollTask()) != null) {
                PortResult portResult = checkSerialNumberHardware(portData);
                if (portResult != null) {
                    PortFinderModel.getInstance().addResult(portResult);
                }
                // One task per thread: setting its own interrupt flag makes the loop test, which
                // clears the flag, exit.
                Thread.currentThread().interrupt();
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void command(ComPacket result) {
        // Only replies to command "02", the code that makeGetSerialNumberComPacket sends, update
        // the captured serial.
        if (result.getPacketCommand().equals("02")) {
            kktSerialNumber = result.getSerialNumberValue();
        }
    }


    abstract protected PortResult checkSerialNumberHardware(PortData portData);

    protected PortResult checkPortBySerialNumberHardware(PortData portData, String portName) {
        SerialPort serialPort = null;

        LOG.info("{} Check for {}", instanceId, portName);
        try {
            serialPort = new SerialPort(portName);
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

            LOG.info("{} Open {}", instanceId, portName);

            SerialWriterThread serialWriterThread = new SerialWriterThread(serialPort, makeGetSerialNumberComPacket().getPacketBody());
            serialWriterThread.start();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            // The writer gets 200 ms; if it is still running the port counts as unresponsive and
            // the finally block closes it.
            if (serialWriterThread.isAlive()) {
                serialWriterThread.interrupt();
                LOG.error("{} Timeout error in find port for serial number {} port: {}", instanceId, portData.getSerialNumber(), portName);
                return null;
            }

            byte[] data = serialPort.readBytes();
            serialPort.closePort();
            LOG.info("{} Close {}", instanceId, portName);
            if (data != null && data.length > 0) {
                // Cleared first so a serial from an earlier port cannot match; it is read right
                // after write, so only a serial delivered through command() by then counts.
                kktSerialNumber = "";
                packageReader.write(data, data.length);
                // contains, not equals: a requested "1234" matches a reported "00001234".
                if (kktSerialNumber.contains(portData.getSerialNumber())) {
                    PortResult portResult = new PortResult(portData.getSerialNumber(), portName);
                    LOG.debug("{} Port find for serial number {} port: {}", instanceId, portData.getSerialNumber(), portName);
                    return portResult;
                }
            }
        } catch (Exception e) {
            LOG.error("{} Error find port for {} {}", instanceId, portData.getSerialNumber(), portName, e);
        } finally {
            if (serialPort != null && serialPort.isOpened()) {
                try {
                    serialPort.closePort();
                } catch (Exception ex) {
                    LOG.error("{} Error close port for {} {}", instanceId, portData.getSerialNumber(), portName, ex);
                }
            }
        }
        return null;
    }


    private ComPacket makeGetSerialNumberComPacket() {
        return ProxyModel.makeCommand(0x02, SettingsManager.INTERNAL_GET_SERIAL_NUMBER_PACKET_ID, ComPacket.STATUS.END, "1");
    }


}

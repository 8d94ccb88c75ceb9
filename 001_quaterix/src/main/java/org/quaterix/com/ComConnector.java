/*
 * Owns one jssc serial port, identified by name and opened at a fixed 8N1 frame with the given
 * baud rate and optional RTS/CTS flow control. The full constructor schedules a
 * ComOutputStreamChecker and then blocks in initOpen until the port opens. The atomic open flag is
 * shared by open(), reconnect() and isOpen(). The flag is set only after configuration succeeds,
 * so reconnect can loop on it across threads. Packet threads reach the port through getSerialPort
 * and the connector's reconnect.
 */
package org.quaterix.com;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.quaterix.SystemInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComConnector {

    private static final Logger LOG = LoggerFactory.getLogger(ComConnector.class);

    /**
     * These frame settings are passed to setParams in open(), and nothing in this class changes
     * them.
     */
    private int dataBits = SerialPort.DATABITS_8;

    private int stopBits = SerialPort.STOPBITS_1;

    private int parity = SerialPort.PARITY_NONE;

    private SerialPort serialPort = null;

    private BufferedInputStream bis;

    private BufferedOutputStream bos;

    private AtomicBoolean open = new AtomicBoolean(false);

    /**
     * Milliseconds, used both as the stall limit handed to the flush checker and as the readData
     * deadline.
     */
    private long timeOut = 15000;

    protected final int THREAD_SLEEP_TIME = 5;

    private String portName;

    private int baudRate;

    private boolean useFlowControl;

    private ScheduledExecutorService pool;

    private ComOutputStreamChecker outputStreamChecker;

    /**
     * Set from outside; ComThreadBase reconnects only connectors marked physical, and feeds the
     * traffic monitor only from non-physical ones.
     */
    private boolean PhysicalPort = false;

    private SystemInfo info = null;
    
    private String logMark;

    /**
     * Only stores the name: no checker is scheduled and no port object is created, so
     * getSerialPort returns null.
     */
    public ComConnector(String portName) {
        this.portName = portName;
    }

    public ComConnector(ScheduledExecutorService pool, String portName, int baudRate, String logMark, boolean useFlowControl) throws Exception {

        this.pool = pool;
        this.portName = portName;
        this.baudRate = baudRate;
        this.logMark = logMark;
        this.useFlowControl = useFlowControl;

        outputStreamChecker = new ComOutputStreamChecker(timeOut, this);
        // schedule runs the checker once, one second from now, not repeatedly.
        this.pool.schedule(outputStreamChecker, 1000, TimeUnit.MILLISECONDS);

        info = new SystemInfo();

        try {

            // initOpen catches every open failure itself and retries every two seconds, so this
            // call can block indefinitely.
            initOpen();

        } catch (Exception ex) {
            LOG.error(logMark + " Open portFinder " + portName + " fail");
        }

    }

    /**
     * Clears the flag, then loops closing any open port and opening a fresh one until open() sets
     * the flag again. A general failure waits five seconds and retries. A SerialPortException can
     * only come from closePort here, because open() rethrows everything as a plain Exception. When
     * its type is "Can't set mask" it gets one extra open attempt; either way the loop then stops.
     */
    public void reconnect() {
        LOG.info(logMark + " Reconnect {}", portName);
        open.set(false);

        while (!open.get()) {
            try {
                if (serialPort != null && serialPort.isOpened()) {
                    LOG.info(logMark + " Try close portFinder {}", portName);
                    serialPort.closePort();
                    serialPort = null;
                    System.gc();
                }

                LOG.info(logMark + " Try open portFinder {}", portName);
                open();
            } catch (SerialPortException se) {
                LOG.error(logMark + " SerialPortException after set mask {}", se.getExceptionType());

                if (se.getExceptionType().equals("Can't set mask")) {
                    LOG.info(logMark + " Try open portFinder after exception {}", portName);

                    try {
                        open();
                    } catch (Exception e) {
                        LOG.error(logMark + " Error try open portFinder after set mask" + portName, e);
                    }
                }
                break;

            } catch (Exception ex) {
                LOG.error(logMark + " Error reconnect portFinder " + portName, ex);

                try {
                    // An interrupt stops retrying with the flag still false and the interrupt
                    // status cleared by sleep.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }
            }

        }
    }

    public boolean isPhysicalPort() {
        return PhysicalPort;
    }

    public void setPhysicalPort(boolean physicalPort) {
        PhysicalPort = physicalPort;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }
    
    public String getLogMark() {
		return logMark;
	}

    public void hwReset() throws SerialPortException {

        // Does nothing while no port object exists; each purge flag is sent in its own call.
        if (serialPort != null) {
            serialPort.purgePort(8);
            serialPort.purgePort(4);
            serialPort.purgePort(2);
            serialPort.purgePort(1);
        }
    }

    /**
     * Always builds a new SerialPort for portName, so an earlier instance must be closed first, as
     * reconnect does. Any failure, including one in setParams after openPort succeeded, clears the
     * flag and is rethrown as Exception("ERROR_OPEN_PORT"), which drops the original type.
     */
    protected void open() throws Exception {

        try {
            enumPorts();

            serialPort = new SerialPort(portName);
            serialPort.openPort();
            serialPort.setParams(baudRate, dataBits, stopBits, parity);
            if (useFlowControl) {
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
            }
            LOG.info(logMark + " Com port name {}, baud {} opened", portName, baudRate);
            open.set(true);

        } catch (Exception e) {
            open.set(false);
            LOG.error(logMark + " Error open portFinder: " + portName, e);
            throw new Exception("ERROR_OPEN_PORT");
        }

    }

    /**
     * Retries open() every two seconds until it succeeds. On interrupt it restores the interrupt
     * flag and returns with the port still closed.
     */
    protected void initOpen() {
        while (true) {
            try {
                open();
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    return;
                }
                LOG.error(logMark + " Error open port in init process : " + portName, e);
            }
        }
    }

    /**
     * Lists port names only when debug logging is enabled; failures are logged, never thrown.
     */
    private void enumPorts() {

        if (LOG.isDebugEnabled()) {
            try {
                String[] ports = SerialPortList.getPortNames();

                LOG.debug(logMark + " List of available serial ports:");

                for (String p : ports) {
                    LOG.debug(logMark + " Port {} ", p);
                }
            } catch (Exception e) {
                LOG.error(logMark + " Get list of com ports failed", e);
            }
        }
    }

    /**
     * The listener is removed before closing, and a failure there is ignored. A null serialPort
     * throws NullPointerException inside the try and is only logged.
     */
    public void close() {
        try {
            if (serialPort.isOpened()) {
                try {
                    serialPort.removeEventListener();
                } catch (SerialPortException e) {
                    // ignore
                }
                serialPort.closePort();
            }
        } catch (Exception e) {
            LOG.error(logMark + " ", e);
        }
    }

    public void sendData(byte[] data) throws IOException {
        cleanInStream();
    }

    public void write(byte[] data) throws IOException, SerialPortException {
        // Goes straight to the jssc port, bypassing the buffered streams and the flush checker.
        serialPort.writeBytes(data);
    }

    public String getPortName() {
        return portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public boolean isOpen() {
        return open.get();
    }

    public byte[] readData(int len) throws Exception {

        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        while (true) {

            if (Thread.currentThread().isInterrupted())
                break;

            if (len == 0)
                break;

            if ((System.currentTimeMillis() - startTime) > timeOut) {
                throw new Exception("ERROR_READ_DATA_TIMEOUT");
            }

            Thread.sleep(THREAD_SLEEP_TIME);
        }

        return buf.toByteArray();

    }

    public void cleanInStream() throws IOException {
    }

    public InputStream getInput() {
        return bis;
    }

    public OutputStream getOutput() {
        return bos;
    }

}

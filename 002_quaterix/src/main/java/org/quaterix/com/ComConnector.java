/*
 * Owns one serial port: it opens the port with the RXTX or JSSC backend chosen by configuration,
 * and reopens it on demand. The full constructor schedules a ComOutputStreamChecker every second
 * on the given pool, which calls reconnect when a flush on the RXTX output stream stays unfinished
 * longer than timeOut. open is the one place that builds the port, applies line parameters and
 * flow control, and sets the open flag. initOpen retries it every 2 seconds and reconnect every 5
 * seconds. The one-argument constructor stores only the name, so open cannot run on such an
 * instance because info and proxyConfig stay null.
 */
package org.quaterix.com;

import gnu.io.CommPortIdentifier;

import java.io.BufferedOutputStream;
import java.util.Enumeration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jssc.SerialPortException;
import jssc.SerialPortList;

import org.quaterix.SystemInfo;
import org.quaterix.com.serialio.CommonSerialPort;
import org.quaterix.com.serialio.SerialPortJssc;
import org.quaterix.com.serialio.SerialPortRxTx;
import org.quaterix.config.ContextStore;
import org.quaterix.config.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComConnector {

    private static final Logger LOG = LoggerFactory.getLogger(ComConnector.class);

    /**
     * dataBits, stopBits and parity are passed to setParams; open resets them to 8, 1 and 0 for
     * RXTX, and JSSC uses the current values.
     */
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private CommonSerialPort serialPort = null;
    /**
     * Set true only as the last step of a successful open, and false when reconnect starts or open
     * fails; reconnect loops on it.
     */
    private AtomicBoolean open = new AtomicBoolean(false);
    /**
     * Milliseconds a flush may stay unfinished before the checker forces a reconnect, so 15000
     * means 15 s; it is read once, when the checker is built.
     */
    private long timeOut = 15000;
    private String portName;
    private int baudRate;
    private boolean useFlowControl;
    private ScheduledExecutorService pool;
    private ComOutputStreamChecker outputStreamChecker;
    /**
     * Created only by open on the RXTX backend, so it stays null with JSSC.
     */
    private BufferedOutputStream bos;
    private boolean PhysicalPort = false;
    private SystemInfo info  = null;
    private String logMark;
    private ProxyConfig proxyConfig;


    public ComConnector(String portName) {
        this.portName = portName;
    }

    public ComConnector(ScheduledExecutorService pool, String portName, int baudRate, String logMark,
                        boolean useFlowControl) {
        this.pool = pool;
        this.portName = portName;
        this.baudRate = baudRate;
        this.logMark = logMark;
        this.useFlowControl = useFlowControl;

        // The checker must exist before initOpen, because open hands it to the
        // TimeoutBufferedOutputStream.
        outputStreamChecker = new ComOutputStreamChecker(timeOut, this);
        this.pool.scheduleWithFixedDelay(outputStreamChecker, 1000, 1000, TimeUnit.MILLISECONDS);

        this.info = new SystemInfo();
        this.proxyConfig = (ProxyConfig) ContextStore.getInstance().get(ProxyConfig.class.getSimpleName());

        // initOpen catches every open failure itself and loops, so the constructor blocks until
        // the port opens or the thread is interrupted.
        try {
            // открываем порт
            initOpen();
        } catch (Exception ex) {
            LOG.error(this.logMark + " Open portFinder " + portName + " fail");
        }
    }


    /**
     * Clearing the flag first makes the loop run at least once. Each pass closes an open port and
     * drops it, then calls open. A general failure waits 5 s and retries, and an interrupt ends
     * the loop. Because open rethrows every failure as a plain Exception, a SerialPortException
     * here can only come from closing the old port. After one, the loop ends, with one extra open
     * attempt when the type is "Can't set mask".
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

    public CommonSerialPort getSerialPort() {
        return serialPort;
    }

    public String getLogMark() {
        return logMark;
    }

    /**
     * Issues four purge calls with one flag each; it does nothing when no port object has been
     * created yet.
     */
    public void hwReset() throws Exception {
        if(serialPort != null) {
            serialPort.purgePort(8);
            serialPort.purgePort(4);
            serialPort.purgePort(2);
            serialPort.purgePort(1);
        }
    }

    /**
     * Every call builds a new port object and asks the configuration for the backend again. Any
     * Throwable is logged and rethrown as Exception "ERROR_OPEN_PORT", so callers see only that
     * message.
     */
    protected void open() throws Exception {
        try {
            enumPorts();
                if (info.useRxTxLib(proxyConfig.getSerialLibValue())){
                    serialPort = new SerialPortRxTx(portName);
                    dataBits = 8;
                    stopBits = 1;
                    parity = 0;
                } else {
                    serialPort = new SerialPortJssc(portName);
                }

            serialPort.openPort();
            serialPort.setParams(baudRate, dataBits, stopBits, parity);

            if ( useFlowControl) {
                serialPort.setFlowControlMode(3);
            }

            // Only the RXTX path gets a buffered stream watched by the checker and a
            // back-reference to this connector.
            if ( info.useRxTxLib(proxyConfig.getSerialLibValue()) ) {
                bos = new TimeoutBufferedOutputStream(serialPort.getOutputStream(), outputStreamChecker);
                ((SerialPortRxTx) serialPort).setComConnector(this);
            }

            LOG.info(logMark + " Com port name {}, baud {} opened", portName, baudRate);
            // The flag is set last, so isOpen is true only after parameters and flow control are
            // applied.
            open.set(true);
        } catch (Throwable t) {
            open.set(false);
            LOG.error(logMark + " Error open portFinder: " + portName, t);
            throw new Exception("ERROR_OPEN_PORT");
        }
    }

    /**
     * Loops until open succeeds; on interrupt it restores the flag and returns, possibly with the
     * port still closed.
     */
    protected void initOpen() {
        while (true) {
            try {
                open();
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    break;
                }
                LOG.error(logMark + " Error open port in init process : " + portName, e);
            }
        }
    }

    /**
     * Only logs the available port names, and only at debug level; a failure to list them is
     * logged and not propagated.
     */
    private void enumPorts() {
        if (LOG.isDebugEnabled()) {
            try {
                if (info.useRxTxLib(proxyConfig.getSerialLibValue())) {
                    Enumeration ports = CommPortIdentifier.getPortIdentifiers();

                    LOG.debug(logMark + " list of available serial ports:");

                    while (ports.hasMoreElements()) {
                        Object post = ports.nextElement();
                        LOG.debug(logMark + " Port {}", ((CommPortIdentifier) post).getName());
                    }
                } else {
                    String[] ports = SerialPortList.getPortNames();
                    LOG.debug(logMark + " List of available serial ports:");
                    for (String p: ports) {
                        LOG.debug(logMark + " Port {} ", p);
                    }
                }

            } catch (Exception e) {
                LOG.error(logMark + " Get list of com ports failed", e);
            }
        }
    }

    public void close() {
        try {
            // A null port or any other failure is only logged; listener removal errors are ignored
            // so closePort still runs. The open flag is left unchanged.
            if (serialPort.isOpened()) {
                try {
                    serialPort.removeEventListener();
                } catch (SerialPortException ignore) {}
                serialPort.closePort();
            }
        } catch (Exception e) {
            LOG.error(logMark + " ", e);
        }
    }

    /**
     * Reopens the existing port object without setParams or a new backend choice.
     */
    public void directOpenPort() throws Exception {
        serialPort.openPort();
    }

    public void write(byte[] data) throws Exception {
        // Writes straight to the port, bypassing bos and so also the flush checker.
        serialPort.writeBytes(data);
    }

    public String getPortName() { return portName; }

    public void setPortName(String portName) { this.portName = portName; }

    public int getBaudRate() { return baudRate; }

    public boolean isOpen() { return open.get(); }

    public BufferedOutputStream getBos() { return bos; }
}

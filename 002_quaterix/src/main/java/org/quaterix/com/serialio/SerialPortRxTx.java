/*
 * Adapts an RXTX serial port to the common contract. The constructor only looks the port up by
 * name; openPort claims it, records the open state in a flag that readers poll, and wraps its
 * input in a buffered stream that getInputStream returns. Writes go through the attached
 * ComConnector, and flow control, purging and listener removal do nothing.
 */
package org.quaterix.com.serialio;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quaterix.com.ComConnector;

/**
 * Класс-обёртка для RxTx
 */
public class SerialPortRxTx implements CommonSerialPort {

    private SerialPort serialPort;
    private String portName;
    private CommPortIdentifier portIdentifier;
    /**
     * Atomic so reader threads see open and close without locking; isOpened reports this flag, not
     * the library's state.
     */
    private AtomicBoolean portOpened = new AtomicBoolean(false);
    private ComConnector comConnector = null;
    private BufferedInputStream bis = null;

    public SerialPortRxTx(String portName) throws Exception {
        this.portName = portName;
        this.portIdentifier = CommPortIdentifier.getPortIdentifier(this.portName);
    }

    public void setComConnector(ComConnector comConnector) {
        this.comConnector = comConnector;
    }

    @Override
    public boolean isOpened() { return portOpened.get(); }

    @Override
    public void closePort() throws Exception {
        // Cleared first so readers that check isOpened stop using the streams before they are
        // closed.
        portOpened.set(false);

        serialPort.close();
        serialPort.getOutputStream().close();
        bis.close();
    }

    @Override
    public void openPort() throws Exception {
        // Fails at once when another owner holds the port instead of waiting out the open timeout.
        if (portIdentifier.isCurrentlyOwned())
            throw new Exception("Error: Port is currently in use");

        // The port name doubles as the owner name, and the open waits up to 2000 ms.
        serialPort = (SerialPort) portIdentifier.open(portName, 2000);
        portOpened.set(true);

        bis = new BufferedInputStream(serialPort.getInputStream());
    }

    @Override
    public void setParams(int baudRate, int dataBits, int stopBits, int parity) throws Exception {
        serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }

    @Override
    public void setFlowControlMode(int mask) throws Exception { }

    @Override
    public void removeEventListener() throws Exception { }

    @Override
    public void writeBytes(byte[] data) throws Exception {
        // Requires setComConnector first; each write is flushed immediately.
        comConnector.getBos().write(data);
        comConnector.getBos().flush();
    }

    @Override
    public void purgePort(int flag) throws Exception { }

    @Override
    public byte[] readBytes() throws Exception { throw new Exception("Method readBytes() is unsupported!"); }

    @Override
    public InputStream getInputStream() throws Exception { return bis; }

    @Override
    public OutputStream getOutputStream() throws Exception { return serialPort.getOutputStream(); }

    public ComConnector getComConnector() { return comConnector; }
}

/*
 * Adapts a jssc SerialPort to the common port contract, passing each supported call straight to
 * the library object built for the given name. Stream access is not offered; data arrives through
 * readBytes, usually from a listener attached with addEventListener, and setEventMask changes
 * which events that listener gets.
 */
package org.quaterix.com.serialio;

import java.io.InputStream;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortEventListener;

/**
 * Класс-обёртка для jssc
 */
public class SerialPortJssc implements CommonSerialPort {

    private SerialPort serialPort;
    private String portName;

    public SerialPortJssc(String portName){
        this.portName = portName;
        this.serialPort = new SerialPort(this.portName);
    }

    @Override
    public boolean isOpened() { return serialPort.isOpened(); }

    @Override
    public void closePort() throws Exception {
        serialPort.closePort();
    }

    @Override
    public void openPort() throws Exception {
        serialPort.openPort();
    }

    @Override
    public void setParams(int baudRate, int dataBits, int stopBits, int parity) throws Exception {
        serialPort.setParams(baudRate, dataBits, stopBits, parity);
    }

    @Override
    public void setFlowControlMode(int mask) throws Exception {
        serialPort.setFlowControlMode(mask);
    }

    @Override
    public void removeEventListener() throws Exception {
        serialPort.removeEventListener();
    }

    @Override
    public void writeBytes(byte[] data) throws Exception {
        serialPort.writeBytes(data);
    }

    @Override
    public void purgePort(int flag) throws Exception {
        serialPort.purgePort(flag);
    }

    @Override
    public byte[] readBytes() throws Exception {
        return serialPort.readBytes();
    }

    /**
     * Callers that need a stream, such as PortReaderRxTx, cannot work with this wrapper.
     */
    @Override
    public InputStream getInputStream() throws Exception { throw new Exception("Method getInputStream() is unsupported!"); }

    @Override
    public OutputStream getOutputStream() throws Exception { throw new Exception("Method getOutputStream() is unsupported!"); }

    /**
     * The mask selects which event kinds reach the listener; PortReaderJssc acts only on receive
     * events.
     */
    public void addEventListener(SerialPortEventListener listener, int mask) throws Exception {
        serialPort.addEventListener(listener, mask);
    }

    public boolean setEventMask(int mask) throws Exception {
        return serialPort.setEventsMask(mask);
    }
}

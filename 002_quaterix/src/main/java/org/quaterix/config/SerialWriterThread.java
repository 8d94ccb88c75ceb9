package org.quaterix.config;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends byteData once per run. strData is stored but never written, and data must be set before
 * start().
 */
public class SerialWriterThread extends Thread {
    private final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    private SerialPort serialPort;
    private String strData;
    private byte[] byteData = null;

    public void setStrData(String data) {
        strData = data;
    }

    public void setByteData(byte[] data) {
        byteData = data;
    }

    /**
     * This thread writes the given data into the provided serial port.
     * This thread will be interrupted when writing to serial port is failed.
     * 
     * @param serialPort the serial port to write to
     */
    public SerialWriterThread(SerialPort serialPort) {
        this.serialPort = serialPort;
        // An empty array makes run write nothing when no data is given.
        byteData = new byte[] {};
    }

    /**
     * This thread writes the given data into the provided serial port.
     * This thread will be interrupted when writing to serial port is failed.
     * 
     * @param serialPort the serial port to write to
     * @param dataToSend data to send into serial port
     */
    public SerialWriterThread(SerialPort serialPort, byte[] dataToSend) {
        this.serialPort = serialPort;
        byteData = dataToSend;
    }

    @Override
    public void run() {
        try {
            serialPort.writeBytes(byteData);
        } catch (SerialPortException writeError) {
            try {
                if (serialPort.isOpened())
                    serialPort.closePort();
            } catch (SerialPortException closeError) {
                LOG.error("Error close portFinder {}", serialPort.getPortName(), writeError);
            } finally {
                // Runs whether or not the first close ran or threw, so closePort may be called on
                // an already closed port.
                try {
                    serialPort.closePort();
                } catch (SerialPortException closeError) {
                    LOG.error("Error close portFinderFinally {}", serialPort.getPortName(), writeError);
                }
            }
            // Marks the failed write on this thread's interrupt flag; run ends right after.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Writes one byte array to an already opened jssc serial port on a thread of its own, so a caller
 * can put a time limit on the write by checking whether the thread is still alive. The bytes come
 * from the two-argument constructor or from setByteData before start(). If the write fails, run()
 * closes the port, logs any close error and sets this thread's interrupt flag before ending.
 */
package org.quaterix.config;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialWriterThread extends Thread {
	private final Logger LOG = LoggerFactory.getLogger(this.getClass().getName()); 
	private SerialPort serialPort;
	private String strData;

	public void setStrData(String strData) {
		this.strData = strData;
	}
	
	private byte[] byteData = null;

	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}

	public SerialWriterThread(SerialPort serialPort) {
		this.serialPort = serialPort;
		// An empty array is the default, so a thread started without setByteData writes zero
		// bytes.
		byteData = new byte[0];
	}
	
	public SerialWriterThread(SerialPort serialPort, byte[] dataToSend) {
		this.serialPort = serialPort;
		this.byteData = dataToSend;
	}

	@Override
	public void run() {
		try {
			serialPort.writeBytes(byteData);
		} catch (SerialPortException e) {
			try {
				if (serialPort.isOpened()) {
					serialPort.closePort();
				}
			} catch (SerialPortException e1) {
				LOG.error("Error close portFinder {}", serialPort.getPortName());
			} finally {
				try {
					serialPort.closePort();
				} catch (SerialPortException e1) {
					LOG.error("Error close portFinderFinally {}", serialPort.getPortName());
				}
			}
			Thread.currentThread().interrupt();
		}
	}
}

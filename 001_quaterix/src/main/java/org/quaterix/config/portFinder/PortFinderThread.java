/*
 * Base thread for locating a device's serial port. run() takes one task from PortFinderModel's
 * queue and lets the subclass choose which ports to probe. It then queues a result on a match and
 * ends. Each probe opens the port at 57600 8N1 and sends a serial-number request through a
 * SerialWriterThread. It reads the reply and feeds it to a PackageReader, whose command() callback
 * records the reported number for comparison.
 */
package org.quaterix.config.portFinder;

import jssc.SerialPort;

import org.quaterix.ProxyModel;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.SerialWriterThread;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PortFinderThread extends Thread implements PackageReaderListener{
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

	protected ProxyConfig proxyConfig;
	private PackageReader packageReader;
	/**
	 * Read from the configuration once. Subclasses use it to decide which virtual ports to
	 * exclude.
	 */
	protected boolean twoFrMode;
	/**
	 * Filled by command() when the reader hands over a "02" packet. The probe clears it before
	 * feeding data and compares it afterwards.
	 */
	private String kktSerialNumber;
	protected String instanceId;

	public PortFinderThread(ProxyConfig proxyConfig, String instanceId) {
		this.proxyConfig = proxyConfig;
		twoFrMode = ComUtils.checkConfigForTwoPrinters(proxyConfig);
		packageReader = new PackageReader(false, this);
		this.instanceId = instanceId;
	}

	@Override
	public void run() {
		LOG.info("{} PortFinderThread start - {}", instanceId, this);
		// While the queue is empty, the loop rechecks every 200 ms. An interrupt from outside, or
		// the self-interrupt after a task, ends it.
		while (!Thread.interrupted()) {
			PortData portData;
			if ((portData = PortFinderModel.getInstance().pollTask()) != null) {
				LOG.info("{} PollTask for - {} {}",instanceId, portData.getSerialNumber(), portData);
				PortResult portResult = checkSerialNumberHardware(portData);
				
				if (portResult != null) {
					PortFinderModel.getInstance().addResult(portResult);
				}
				// Exactly one task is handled per thread, whether or not a port was found.
				Thread.currentThread().interrupt();

			} else {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		LOG.info("{} PortFinderThread finish - {}", instanceId, this);
	}

	@Override
	public void command(ComPacket packCom) {
		// Only packets with command code "02" carry the serial number; other packets are ignored.
		if (packCom.getPacketCommand().equals("02")) {
			kktSerialNumber = packCom.getSerialNumberValue();
		}
	}

	protected abstract PortResult checkSerialNumberHardware(PortData portData) ;
	/**
	 * Returns a PortResult for portName when the device there reports the wanted serial number. It
	 * returns null on timeout, on no reply, on a mismatch, or on any exception, which is logged.
	 * The finally block closes the port if it is still open.
	 */
	protected PortResult checkPortBySerialNumberHardware(PortData portData, String portName) {
		PortResult portResult = null;
		SerialPort serialPort = null;
		LOG.info("{} Check for {}",instanceId, portName);
		try {
			serialPort = new SerialPort(portName);
			serialPort.openPort();
			serialPort.setParams(SerialPort.BAUDRATE_57600,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			LOG.info("{} Open {}",instanceId, portName);
			
			// The write runs on its own thread so a stalled write can be abandoned after the wait
			// below.
			SerialWriterThread serialWriterThread = new SerialWriterThread(serialPort, makeGetSerialNumberComPacket().getPacketBody());
			serialWriterThread.start();
			// give the writer thread time to send the request
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			
			// A writer still running after 200 ms counts as a timeout. The early return still goes
			// through finally, which closes the port.
			if (serialWriterThread.isAlive()) {
				serialWriterThread.interrupt();
				LOG.error("{} Timeout error in find port for serial number {} port: {}",instanceId, portData.getSerialNumber(), portName);
				return portResult;
			}

			// Reads whatever the device has sent by now. Null or empty data means no reply, and
			// the result stays null.
			byte[] data = serialPort.readBytes();
			serialPort.closePort();
			LOG.info("{} Close {}",instanceId, portName);
			if ((data != null) && (data.length > 0)) {
				// Cleared so a number from an earlier packet cannot match this port.
				kktSerialNumber = "";
				packageReader.write(data, data.length);
				// A containment test, not equality. For example, a reported "00123456" matches a
				// requested "123456".
				if (kktSerialNumber.contains(portData.getSerialNumber())) {
					portResult = new PortResult(portData.getSerialNumber(), portName);
					LOG.info("{} Port find for serial number {} port: {}",instanceId, portData.getSerialNumber(), portName);
				}
			}

		} catch (Exception e) {
			LOG.error("{} Error find port for {} {} {}",instanceId, portData.getSerialNumber(), portName, e.getMessage());
		} finally {
			if (serialPort != null && serialPort.isOpened()) {
				try {
					serialPort.closePort();
				} catch (Exception e) {
					LOG.error("{} Error close port for {} {} {}",instanceId, portData.getSerialNumber(), portName, e.getMessage());
				}
			}
		}
		return portResult;
	}

	/**
	 * Builds the serial-number request through ProxyModel. Its reply is recognized in command() by
	 * the code "02".
	 */
	private ComPacket makeGetSerialNumberComPacket() {
	    return ProxyModel.makeCommand(2, (byte) 2, ComPacket.STATUS.END, "1");
	}
}

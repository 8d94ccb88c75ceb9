/*
 * Relays traffic for the model's cash virtual connector. Each pass of run() feeds bytes read from
 * the port into the PackageReader and writes every packet the model has queued for the cash side.
 * It sleeps 5 ms only when neither happened. Parsed packets come back through command(), which
 * forwards them to the cash TCP side. While the model is in TCP read mode, command() answers ENQ
 * with a queued ACK. It also switches the model into image mode on image commands. A queued image
 * command switches image mode off again.
 */
package org.quaterix.com.classic;

import java.io.IOException;

import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;

public class CashVirtualComThread extends ComThreadBase implements Runnable, PackageReaderListener {

	private String logMark = "";

	public CashVirtualComThread(ProxyModel model) throws Exception {

		this.model = model;
		// Registers this object as listener, so parsed packets arrive in command().
		packageReader = new PackageReader(true, this);
		logMark = model.getLogMark();

		logPrefix = "Cash V";

		// Must follow the logPrefix assignment, because init builds the PortReader with that
		// prefix; it blocks until the port opens.
		init();
	}

	@Override
	ComConnector getConnector() {
		return model.getCashVirtualConnector();
	}

	@Override
	public void run() {

		worker = Thread.currentThread();
		worker.setName("CashVirtualComThread");

		LOG.info(logMark + " Cash Virtual started");

		byte[] buffer = new byte[4096];

		ComPacket packet;
		boolean needPause = false;
		long lastTick = 0;

		while (!Thread.interrupted()) {

			// Heartbeat log at most every 500 ms, and only when logTick is enabled.
			if (System.currentTimeMillis() > lastTick + 500 && logTick == true) {
				LOG.info(logMark + " Cash V TICK");
				lastTick = System.currentTimeMillis();
			}

			try {

				ComConnector connector = model.getCashVirtualConnector();

				if (model.isSendImageMode()) {
					buffer = new byte[4096];
				}

				needPause = readFromConnector(connector, buffer);

				while (!Thread.currentThread().isInterrupted()
						&& ((packet = model.getPacketToCashVirtual()) != null)) {

					LOG.info(logMark + " Read packet to Cash {}", packet);

					// Checked before the ACK filter, so an image command on the queue ends image
					// mode for the packets that follow it.
					if (isImageCommand(packet)) {
						model.setSendImageMode(false);
						LOG.info(logMark + " Detected command 0x{} from printer  - image mode change to : {}",packet.getPacketCommand(), model.isSendImageMode());
					}

					// While image mode is on, queued packets that test as ACK are dropped instead
					// of written.
					if (model.isSendImageMode() && packet.testCommand(PackageReader.ACK)) {

						LOG.info(logMark + " V skip ACK - Model in load image mode");

					} else {

						sendToConnector(connector, packet);
					}
					needPause = false;
				}

				// Pauses only when nothing was read and nothing sent; otherwise records activity
				// time in the model.
				if (needPause == true) {
					Thread.sleep(5);
				} else {
					model.setLastVirtualInputTime();
				}

			} catch (InterruptedException ie) {
				break;
			} catch (Exception e) {
				// Other failures are logged and the loop waits one second before trying again.
				LOG.error(logMark + " ", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}

		LOG.info(logMark + " Cash Virtual finished");
	}

	@Override
	public void command(ComPacket result) {

		LOG.info(logMark + " Cash V --> {}", result);

		// In TCP read mode an ENQ is answered by queueing an ACK after 100 ms and is not
		// forwarded; any other packet ends that mode and carries on below.
		if (model.isTcpReadMode()) {
			if (result.testCommand(PackageReader.ENQ)) {
				LOG.debug(logMark + " Auto pong on tcp mode");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				model.sendCommandToCashVirtual(new ComPacket(new byte[] { PackageReader.ACK }));

				return;
			} else {
				model.turnOffTcpReadMode();
			}
		}

		if (isImageCommand(result)) {

			try {

				model.setSendImageMode(true);
				// sendToConnector writes through this thread's own getConnector() port, so this
				// ACK goes out on the cash virtual port; the connector passed in only supplies the
				// log mark.
				sendToConnector(model.getVirtualConnector(), new ComPacket(new byte[] { PackageReader.ACK }));
				Thread.sleep(20);

			} catch (SerialPortException e) {
				LOG.error("Error write to virtual connector {}", e);
			} catch (IOException e) {
				LOG.error("Error write to virtual connector {}", e);
			} catch (InterruptedException e) {
			}

			LOG.info("Send 0x06 to Cash for start load image");

		}

		// Every packet except an auto-answered ENQ reaches the cash TCP side, image commands
		// included.
		model.sendCommandToCashTCP(result);
	}

}

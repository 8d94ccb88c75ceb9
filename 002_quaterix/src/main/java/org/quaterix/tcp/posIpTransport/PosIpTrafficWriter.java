/*
 * Sends data to the socket client on its own thread: every 10 ms it asks getCommandForSend for a
 * byte array and, when one is returned, writes and flushes it. A write failure interrupts the
 * thread, closes the output stream and clears active, which PosIpTransport polls. On exit, the
 * stream and the shared socket are closed.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosIpTrafficWriter extends Thread{
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

	protected ProxyModel model;
	protected String logMark = "";

	private Socket socket;
	private DataOutputStream bos;
	private volatile boolean active;

	public PosIpTrafficWriter(Socket s, ProxyModel model, String logMark) throws IOException{
		this.socket = s;
		this.model = model;
		this.logMark = logMark;
		bos = new DataOutputStream(s.getOutputStream());
		this.active = true;
	}
	
	@Override
	public void run() {
		model.setLogMarkMdc();
		try {
			while(!Thread.interrupted()){
				byte[] packet;
				// A null result means nothing is queued, so the loop only sleeps.
				if ((packet = getCommandForSend()) != null) {
					send(bos, packet);
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			LOG.error(logMark + "Error", e);
		}finally{
			try {
				closeStream();
				socket.close();
			} catch (Exception e) {
				LOG.error(logMark + "Error", e);
			}
		}
		LOG.info(logMark + "PosIpTrafficWriter finished");
		
	}

	/**
	 * Отправляет пакет в кассу
	 * @param out
	 */
	private void send(OutputStream out, byte[] packet) throws IOException{
		try {
			out.write(packet);
			out.flush();
			LOG.debug(logMark + "send <-- {}", new ByteArrayLog(packet));
		} catch (IOException eio) {
			LOG.error(logMark + "SocketReader error", eio);
			// Setting the flag makes the following Thread.sleep throw, ending run.
			Thread.currentThread().interrupt();
			closeStream();
			active = false;
		}		
	}

	/**
	 * Protected so a subclass can supply packets from a source other than the model.
	 */
	protected byte[] getCommandForSend() {
		return model.getCommandToIPCashTcp();
	}	

	public boolean isActive() {
		return active;
	}


	/**
	 * Закрывает исходящий канал
	 */
	private void closeStream() {
		if (bos!= null) {
			try {
				bos.close();
				bos= null;
			} catch (IOException e) {
				LOG.error(logMark + "Error input stream error{}", e.getMessage());
			}
		}
	}	
}

/*
 * Reads bytes from a connected socket on its own thread, logs each chunk and passes it to a
 * PackageReader, which hands finished packets back through command; their bodies go to the model
 * through sendCommandToPos. At end of stream or on an I/O error, readData interrupts the thread,
 * closes the input stream and clears active, which PosIpTransport polls to stop both directions.
 * On exit, run closes the stream and the socket it shares with the writer.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosIpTrafficReader extends Thread implements PackageReaderListener{
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
	protected ProxyModel model;
	protected String logMark;

	private Socket socket;
	private DataInputStream bis;
	private PackageReader packageReader;
	private volatile boolean active;
	/**
	 * Reused for every read, so one read returns at most 4096 bytes; longer input reaches
	 * packageReader over several write calls.
	 */
	private byte[] data = new byte[4096];
	private int byteCount = 0;	

	public PosIpTrafficReader(Socket s, ProxyModel model, String logMark) throws IOException{
		this.socket = s;
		this.model = model;
		this.logMark = logMark;
		bis = new DataInputStream (s.getInputStream());
		this.active = true;
		// Passes this as the listener, so packets the reader produces arrive in command.
		packageReader = new PackageReader(true, this);			
	}

	public void run(){
		model.setLogMarkMdc();
		try {
			while(!Thread.interrupted()){
				readData(bis);
			    // After readData sets the interrupt flag, this sleep throws InterruptedException
			    // at once, which ends the loop.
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
		LOG.info(logMark + "PosIpTrafficReader finished");
	}

	/**
	 * Чтение того что ФР приносит с платежного терминала
	 */
	private void readData(DataInputStream in) throws Exception {

		try {
			if((byteCount = in.read(data)) > 0){
				byte[] methodBuffer = new byte[byteCount];
				// Copied because data is overwritten by the next read; with 5 bytes read,
				// methodBuffer holds exactly those 5.
				System.arraycopy(data, 0, methodBuffer, 0, byteCount);
				LOG.debug(logMark + "read --> {}", new ByteArrayLog(methodBuffer));

				//получаем пакеты
				packageReader.write(methodBuffer, byteCount);
			} else if (byteCount < 0) {
				// A return of -1 means the peer closed the connection; throwing sends it through
				// the same cleanup as a real I/O error.
				throw new IOException("Socket close");
			} 
		} catch (IOException eio) {
			LOG.error(logMark + "Error", eio);
			Thread.currentThread().interrupt();
			closeStream();
			active = false;
		}
	}

	@Override
	public void command(ComPacket result) {
		sendReadedPacket(result);
		LOG.debug(logMark + "send to physical --> {}", result);
	}

	/**
	 * Отправка считанной команды в платежный терминал
	 */
	private void sendReadedPacket(ComPacket result) {
		model.sendCommandToPos(result.getPacketBody());
		LOG.info("Add to pos queue to  physical model is {}", model);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Закрывает входящий канал
	 */
	private void closeStream() {
		if (bis!= null) {
			try {
				bis.close();
				// Cleared so the second call from run's finally skips the close.
				bis= null;
			} catch (IOException e) {
				LOG.error(logMark + "Error input stream error{}", e.getMessage());
			}
		}
	}	
}

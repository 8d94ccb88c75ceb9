/*
 * Ties one client socket to a reader thread and a writer thread and watches them: run starts both,
 * then checks every 100 ms whether either has gone inactive. If so, it clears its own active flag,
 * which PosIpTrafficServer waits on, and interrupts both. Its loop ends only when its own thread
 * is interrupted, after which the finally block stops both threads and closes the socket.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.IOException;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Класс, в котором происходит инициализация работы с платежным терминалом
 * Работа с сокетами
 */
public class PosIpTransport implements Runnable {
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

	protected ProxyModel model;
	private String logMark = "";
	private String logIpMark = " IP ";
	
	private Socket socket;
	private volatile boolean active;
	
	protected PosIpTrafficReader posIpTrafficReader;
	protected PosIpTrafficWriter posIpTrafficWriter;
	
	public PosIpTransport(Socket socket, ProxyModel model, String logMark) throws IOException{
		this.socket = socket;
        this.model = model;
        this.logMark = logMark;
        
		// Both constructors open the socket's streams, so an IOException here reaches the server
		// loop.
		posIpTrafficReader = new PosIpTrafficReader(socket, model, logMark);
		posIpTrafficWriter = new PosIpTrafficWriter(socket, model, logMark);
        this.active = true;
	}	

	
	@Override
	public void run() {
		model.setLogMarkMdc();
		try {
			active = true;
			posIpTrafficReader.start();
			posIpTrafficWriter.start();			
			
			while(!Thread.interrupted()){
				// A failure in either direction stops both threads, since they share one socket.
				if(!posIpTrafficReader.isActive()){
					active = false;
					posIpTrafficReader.interrupt();
					posIpTrafficWriter.interrupt();
				}
				if(!posIpTrafficWriter.isActive()){
					active = false;
					posIpTrafficWriter.interrupt();
					posIpTrafficReader.interrupt();
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			LOG.error(logMark + logIpMark + "Error", e);
		}finally{
			try {
				posIpTrafficReader.interrupt();
				posIpTrafficWriter.interrupt();
				socket.close();
			} catch (Exception e) {
				LOG.error(logMark + logIpMark + "Error", e);
			}
		}
		LOG.info(logMark + logIpMark + "PosIpTransport finished");	 
			
	}

	public boolean isActive() {
		return active;
	}
}

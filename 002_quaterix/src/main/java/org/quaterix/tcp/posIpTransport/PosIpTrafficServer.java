package org.quaterix.tcp.posIpTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ip Server
 * Ожидает подключения к ip серверу и
 * Запускает обмен данными
 */
public class PosIpTrafficServer extends Thread {
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
	
	//порт ip сервера
	private int serverPort = 50001;
	//адрес ip сервера
	private final String address = "127.0.0.1";
	
	//логмарка
	private String logMark = "";
	protected ProxyModel model;
	private Thread socketReader;
	private Socket socket = null;
	private ServerSocket cashTrafficServer = null;
	private PosIpTransport posIpTransport = null;
	
	private PosIpTransport getIpTransport(Socket socket, ProxyModel model, String logMark) throws IOException {
		return new PosIpTransport(socket, model, logMark);
	}	
	
	public PosIpTrafficServer(ProxyModel model){
		this.model = model;
	}	
	
	public void setLogMark(String logMark) {
		this.logMark = logMark;
	}

	/**
	 * Read only when the listening socket is created, so a change applies from the next cycle.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	
	/**
	 * Closing cashTrafficServer makes a blocked accept throw, which lets run leave the loop even
	 * while it waits for a client.
	 */
	public void stopServer() {
		interrupt();
		if (socketReader != null) {
			socketReader.interrupt();
		}
		
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				LOG.error(logMark + " Error close socket", e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					LOG.error(logMark + " Error close socket finally", e);
				}				
			}
		}
		
		if (cashTrafficServer != null) {
			try {
				cashTrafficServer.close();
			} catch (IOException e) {
				LOG.error(logMark + " Error close serverSocket {}", e);
			} finally {
				try {
					cashTrafficServer.close();
				} catch (IOException e) {
					LOG.error(logMark + " Error close serverSocket finally {}", e);
				}				
			}
		}		
	}

	@Override
	public void run() {
		model.setLogMarkMdc();
		try {
			while (!interrupted()) {
				//Ожидание готовности ФР
				model.waitForFRConnected();

				//Открытие входяшего сокета
				cashTrafficServer = new ServerSocket(serverPort, 50, InetAddress.getByName(address));
				
				//Ожидание подключения клиента
				LOG.debug(logMark + "Wait IP Client connection to " + address + ":" + serverPort);
				
				// Blocks until a client connects; only one client is accepted per cycle, since the
				// listening socket is closed before the next accept.
				socket = cashTrafficServer.accept();//блокирующий метод
				LOG.debug(logMark + " IP Client connected");
				
				//запускаем процесс обмена данными
				if (socketReader == null) {
					//starting reading buffer	
					posIpTransport = getIpTransport(socket, model, logMark);
					socketReader = new Thread(posIpTransport);
					socketReader.start();					
				}
				
				//ожидаем завершения работы socket reader
				while (posIpTransport != null && posIpTransport.isActive()) {
					//ожидаем завершения работы
					Thread.sleep(50);
				}
				
				// Reached once the transport clears active; the interrupt ends its loop, and its
				// finally interrupts the reader and writer and closes the socket.
				socketReader.interrupt();
				
				//закрываем и переоткрываем сокеты для ожидания ФР
				socket.close();
				cashTrafficServer.close();
				// Reset so the next cycle builds a fresh transport for the new client.
				socketReader = null;
				Thread.sleep(50);
				LOG.debug(logMark + "Client disconnected");
			}
		} catch (IOException e) {
			LOG.error(logMark + " Error start server {} {} {}", address, serverPort, e);
			stopServer();
	    } catch (InterruptedException e) {
	    	Thread.currentThread().interrupt();
		}
	}
}

/*
 * Accepts one local agent connection at a time on the loopback interface, starts an
 * AgentIpTransport for it, then polls every ProxyModel in CommonResources. For each model it sends
 * an online or offline status packet to the agent when the printer's connection state changes,
 * keeping the model's stopAgentTechProcess flag in step. When the transport goes inactive, every
 * model is marked stopped, the sockets are closed and a new server socket waits for the next
 * client. stopServer is called from another thread to end it.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIpTrafficServer extends Thread {
	private static final Logger log = LoggerFactory.getLogger(AgentIpTrafficServer.class);
	
	private int serverPort = 50001;
	/**
	 * Used only in log messages; binding uses InetAddress.getLoopbackAddress().
	 */
	private final String address = "127.0.0.1";
	/**
	 * Null before the first connection and after each teardown, so a transport is started once per
	 * accepted socket.
	 */
	private Thread socketReader;
	private Socket socket;
	private ServerSocket cashTrafficServer;
	protected AgentIpTransport agentIpTransport;
	private boolean dreamkasMode;

	public void setServerPort(int port) {
		this.serverPort = port;
	}
	
	/**
	 * Closing the server socket makes a blocked accept() throw, which ends run through its
	 * IOException catch.
	 */
	public void stopServer(){
		
		interrupt();
		if (socketReader != null) {
			socketReader.interrupt();
		}
		
		if (socket != null) {
			try {
				socket.close();
			}catch(IOException e){
				log.error("Error close socket: {}", e.getMessage());
			}finally {
				try {
					socket.close();
				}catch(IOException e){
					log.error("Error close socket finally: {}", e.getMessage());
				}				
			}
		}

		if (cashTrafficServer!=null) {
			try {
				cashTrafficServer.close();
			}catch(IOException e){
				log.error("Error close serverSocket: {}", e.getMessage());
			}finally {
				try {
					cashTrafficServer.close();
				}catch(IOException e){
					log.error("Error close serverSocket finally: {}", e.getMessage());
				}				
			}
		}
	}

	@Override
	public void run() {
		try {

			while (!Thread.interrupted()) {

				// Backlog 50; it is closed after each client so the same port can be bound again
				// on the next pass.
				cashTrafficServer = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
				log.debug("Wait IP Client connection to {}:{}", address, serverPort);

				socket = cashTrafficServer.accept();

				log.debug("IP Client connected");

				if (socketReader == null) {
					agentIpTransport = new AgentIpTransport(socket, dreamkasMode);
					socketReader = new Thread(agentIpTransport);

					socketReader.start();
				}

				boolean agentChannelIsWorking = true;

				// Example: a model whose flag is true and whose printer is connected gets the
				// online (R2) packet and its flag cleared; when the printer later drops, it gets
				// the offline (R1) packet and its flag set again.
				while (agentChannelIsWorking) {

					for (Map.Entry<Integer, ProxyModel> entry : CommonResources.getInstance().entrySet()) {

						ProxyModel model = entry.getValue();
						if (model.getHardwareChecker().isFiscalPrinterConnected() && agentIpTransport != null
								&& agentIpTransport.isActive()) {
							Thread.sleep(50);

							agentChannelIsWorking = true;

							if (model.isStopAgentTechProcess()) {
								log.debug("Device connected {}", model.getInstanceNumber());

								model.addPacketToAgent(AgentUtils.getPrinterOnlineStatusCmd());

                                // Waits until the writer has taken every queued packet for this
                                // model, holding status checks for all other models meanwhile.
                                while (model.getQueueToAgentSize() > 0) {
									Thread.sleep(50);
                                }

								model.setStopAgentTechProcess(false);

							}

						} else if (!model.getHardwareChecker().isFiscalPrinterConnected() && agentIpTransport != null
								&& agentIpTransport.isActive()) {

							if (!model.isStopAgentTechProcess()) {

								log.debug("Device disconnected {}", model.getInstanceNumber());

								model.addPacketToAgent(AgentUtils.getPrinterOfflineStatusCmd());

                                while (model.getQueueToAgentSize() > 0) {
									Thread.sleep(50);
                                }

								model.setStopAgentTechProcess(true);

							}

						} else if (agentIpTransport != null && !agentIpTransport.isActive()) {
							agentChannelIsWorking = false;
							// Every model is marked stopped, so the next client receives an online
							// status for each printer that is connected.
							model.setStopAgentTechProcess(true);
						}
						
					}
				}

                socketReader.interrupt();

                socket.close();

                cashTrafficServer.close();
                socketReader=null;
                Thread.sleep(50);

                log.debug("Client disconnected");					

			}
		} catch (IOException e) {
			// A socket already closed, as after stopServer, is logged at debug level; any
			// IOException ends run without waiting for another client.
			if(socket != null && socket.isClosed())
				log.debug("Error start server {}:{}", address, serverPort,e);
			else
				log.error("Error start server {}:{}", address, serverPort,e);
		} catch(InterruptedException e){
            Thread.currentThread().interrupt();
        }			
	}
	
	/**
	 * Read when a connection is accepted, so it affects only transports created after the call.
	 */
	public void setDreamkasMode(boolean dreamkasMode) {
		this.dreamkasMode = dreamkasMode;
	}	

	
}

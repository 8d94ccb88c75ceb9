/*
 * Ties one reader and one writer thread to a single socket and watches them every 100 ms. When
 * either reports inactive, both are interrupted and this transport reports inactive, which
 * AgentIpTrafficServer polls to tear down the connection. Interrupting this runnable's thread
 * interrupts both workers and closes the socket.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIpTransport implements Runnable{
	
	protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

	private Socket socket;
	private volatile boolean active;
	private AgentIpTrafficReader agentIpTrafficReader;
	private AgentIpTrafficWriter agentIpTrafficWriter;

	public AgentIpTransport(Socket socket, boolean dreamkasMode) throws IOException{
		this.socket = socket;
		this.agentIpTrafficReader = new AgentIpTrafficReader(socket, dreamkasMode);
		this.agentIpTrafficWriter = new AgentIpTrafficWriter(socket, dreamkasMode);
		this.active = true;
    }        
    
	public void run(){
		try{
			active = true;
			agentIpTrafficReader.start();
			agentIpTrafficWriter.start();
			while(!Thread.interrupted()){		
		
				// The loop keeps running after active turns false, repeating the interrupts until
				// the server interrupts this thread.
				if(!agentIpTrafficReader.isActive()){
					active = false;
					agentIpTrafficReader.interrupt();
					agentIpTrafficWriter.interrupt();
				}
				if(!agentIpTrafficWriter.isActive()){
					active = false;
					agentIpTrafficWriter.interrupt();
					agentIpTrafficReader.interrupt();
				}
				Thread.sleep(100);
				
			}
		}catch(InterruptedException ie){
            Thread.currentThread().interrupt();
		}catch (Exception e) {
            LOG.error("Error", e);
		}finally{
            try {
                agentIpTrafficReader.interrupt();
                agentIpTrafficWriter.interrupt();
                socket.close();
            } catch (Exception e) {
                LOG.error("Error", e);
            }
		}

	}
	public boolean isActive(){
		return active;
	}

}

/*
 * Sends queued packets to the connected agent on its own thread, polling the outgoing queue of
 * every ProxyModel in CommonResources about every 10 ms. Each packet is stamped with its model's
 * instance number and written either as its raw body in dreamkasMode or as cp866 pretty-printed
 * JSON. A write failure clears the volatile active flag, which AgentIpTransport polls to stop the
 * paired reader.
 */
package org.quaterix.tcp.agentIpTransport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIpTrafficWriter extends Thread {
	protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
	private Socket socket;
	private DataOutputStream bos;
	private volatile boolean active = true;
	private Gson gson = new GsonBuilder().setPrettyPrinting().setLenient().create();
	private boolean dreamkasMode;
	private String encoding = "cp866";
	
	public AgentIpTrafficWriter(Socket s, boolean dreamkasMode)throws IOException{
		this.socket = s;
		this.bos = new DataOutputStream(s.getOutputStream());
		this.dreamkasMode = dreamkasMode;
		this.active=true;
    }	
    
	public void run() {
		try{
			while(!Thread.interrupted()){		
				
				ComPacket packet;
				
				for (Map.Entry<Integer, ProxyModel> entry : CommonResources.getInstance().entrySet()) {
					
					// After a failed send, the remaining models are not polled, and the interrupt
					// set by send ends run at the next sleep.
					if (!active) break;
					if((packet = getCommandForSend(entry.getValue())) != null) {
						send(bos, packet);
				    }
				}
				
				Thread.sleep(10);		
			}			
		}catch(InterruptedException ie){
            Thread.currentThread().interrupt();
		}catch (Exception e) {
            LOG.error("Error", e);
		}finally{
            try {
				closeStream();
				socket.close();
            } catch (Exception e) {
                LOG.error("Error", e);
            }
		}
    }   
	
	
	private void send(OutputStream out, ComPacket packet) throws IOException {
		try{

			if (this.dreamkasMode) {
				out.write(packet.getPacketBody());
				out.flush();
			} else {
				String jsonPacket = gson.toJson(packet);
				out.write(jsonPacket.getBytes(encoding));
				out.flush();

				// A service command (R1, R2, C1, C2) holds back all further sends on this
				// connection for one second.
				if (AgentServiceCommands.isAgentServiceCommand(packet.getPacketCommand())) {
					Thread.sleep(1000);
				}
			}

			LOG.debug("send <-- <{}> {}", packet.getRecipientNumber(), packet);
		}catch (IOException eio){
			LOG.error("SocketReader error", eio);
			// Interrupting this thread makes run's next sleep throw, so the finally block closes
			// the shared socket.
			Thread.currentThread().interrupt();
            closeStream();
            active=false;
        } catch (InterruptedException eio) {
            LOG.error("SocketReader error", eio);
            Thread.currentThread().interrupt();
            closeStream();
            active=false;
	    }
	}
	
	/**
	 * Sets the recipient number on the packet itself before returning it, so the agent can tell
	 * which device it belongs to.
	 */
	private ComPacket getCommandForSend(ProxyModel model) throws Exception {

		ComPacket packet = null;

		if ((packet = model.getPacketToAgent()) != null) {
			packet.setRecipientNumber(model.getInstanceNumber());
			return packet;
		}
		return null;
	}
	
	public boolean isActive(){
		return active;
	}

    private void closeStream() {
        if (bos != null) {
            try {
                bos.close();
                bos = null;
            } catch (IOException e) {
                LOG.error("Error input stream error", e);
            }
        }
    }
    
}

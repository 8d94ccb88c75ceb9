/*
 * Reads one agent connection on its own thread and forwards each received command to the
 * ProxyModel named by the packet's recipient number, looked up in CommonResources. In dreamkasMode
 * raw bytes go to a PackageReader that calls this object back as its listener. Otherwise the bytes
 * are decoded as cp866 text, buffered, and cut into JSON objects that Gson parses as ComPacket. An
 * IOException clears the volatile active flag, which AgentIpTransport polls to stop the paired
 * writer.
 */
package org.quaterix.tcp.agentIpTransport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIpTrafficReader extends Thread  implements PackageReaderListener {
	protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
	private Socket socket;
	private DataInputStream bis;
	protected PackageReader packageReader;
	/**
	 * Written here and read from the AgentIpTransport thread, hence volatile.
	 */
	private volatile boolean active = true;
	/**
	 * Each read takes at most 4096 bytes; they are copied out so this buffer can be reused on the
	 * next read.
	 */
	private byte data[] = new byte[4096];
	private int byteCount=0;
	private Gson gson = new GsonBuilder().setPrettyPrinting().setLenient().create();
	private boolean dreamkasMode;
	private String encoding = "cp866";
	
	public AgentIpTrafficReader(Socket s, boolean dreamkasMode)throws IOException{
		this.socket = s;
		this.bis = new DataInputStream(s.getInputStream());
		this.dreamkasMode = dreamkasMode;
		this.active=true;
		this.packageReader = new PackageReader(true, this);

    }
	public void run() {
		try{
			// After an IOException, readData interrupts this thread, so the following sleep throws
			// at once and the finally block closes the stream and the socket.
			while(!Thread.interrupted()){		
				readData(bis);
				Thread.sleep(10);		
			}			
		}catch(InterruptedException ie){
		    Thread.currentThread().interrupt();
		}catch (Exception e) {
            LOG.error("Error", e);
		}finally{
            try {
                closeStream();
                // The writer uses the same socket, so closing it here also makes the writer's next
                // write fail.
                socket.close();

            } catch (Exception e) {
                LOG.error("Error", e);
            }

		}
	}    

	private void readData(DataInputStream in) throws Exception{
		try {
			boolean endTimeOut = false;
			long READ_TIMEOUT = 1 * 1000;
			long readStartTime = System.currentTimeMillis();
			StringBuilder jsonPacket = new StringBuilder();
			ComPacket packet = null;

			while (!endTimeOut) {
				if ((byteCount = in.read(data)) > 0) {

					byte[] methodBuffer = new byte[byteCount];

					System.arraycopy(data, 0, methodBuffer, 0, byteCount);

					// In this mode endTimeOut is never set by a successful read, so one readData
					// call keeps reading until the stream fails; framing is left to PackageReader.
					if (this.dreamkasMode) {
						LOG.debug("read --> {}", new ByteArrayLog(methodBuffer));
						this.packageReader.write(methodBuffer, byteCount);
					} else {
					
						// cp866 is a single-byte charset, so a read that ends mid-packet never
						// splits a character.
						String jsonData = new String(methodBuffer, encoding);
						
						LOG.trace("Read json data  --> {}", jsonData);
	
						// what made no packet within the timeout is dropped (a blocking read never returns 0)
						if (System.currentTimeMillis() >= readStartTime + READ_TIMEOUT)
							jsonPacket.setLength(0);
						// The timeout clock restarts only at the first chunk of a new packet, so
						// it measures the age of the oldest pending fragment.
						if (jsonPacket.length() == 0)
							readStartTime = System.currentTimeMillis();
						jsonPacket.append(jsonData);
	
						// a read may end inside a packet or carry more than one: each whole packet at the front is taken off
						for (int end = jsonPacket.indexOf("}"); end >= 0; end = jsonPacket.indexOf("}", end + 1)) {
							try {
								packet = gson.fromJson(jsonPacket.substring(0, end + 1), ComPacket.class);
							} catch (Exception e) {
								continue;
							}
							LOG.trace("Read data <{}> --> {}", packet.getRecipientNumber(), packet);
							sendReadedPacket(packet);
							jsonPacket.delete(0, end + 1);
							readStartTime = System.currentTimeMillis();
							end = -1;
						}
						// readData returns only when nothing but whitespace is left; a trailing
						// fragment keeps this call reading.
						endTimeOut = jsonPacket.toString().trim().isEmpty();
					}

				} else if (byteCount == 0) {
					if (System.currentTimeMillis() >= readStartTime + READ_TIMEOUT)
						endTimeOut = true;
				} else if (byteCount < 0) {
					// A negative count means end of stream, handled by the catch below like any
					// other IOException.
					throw new IOException("Socket close");
				}
			}			

		} catch (IOException eio) {
			LOG.error("Error", eio);
			Thread.currentThread().interrupt();
			closeStream();
            active=false;
		}
	}
	
	/**
     *  Посылаем полученный пакет на физические ККТ. Если модель занята дольше таймаута, то пишем 
     *  в очередь для передачи клиенту авто-ответ.
     */  	
	public void command(ComPacket result) {
		if (sendReadedPacket(result))
		    LOG.debug("send to physical --> {}", result);
	}
	
	/**
	 * Returns true only when the packet reached the physical device; unknown recipients and
	 * auto-answered packets return false.
	 */
	private boolean sendReadedPacket(ComPacket result) {
		
		ProxyModel model = CommonResources.getInstance().getProxyModel(result.getRecipientNumber());
		
		if (model == null) {
			LOG.error("Wrong instance number in data packet :{}", result.getRecipientNumber());
			return false;
		}
		
	    /* Здесь лучше катить Future и ждать готовности сообщения */	
   	    long loadImageTimeOut = 2000;
   	    long timePoint = System.currentTimeMillis();
   	    while (model.isSendImageMode() || model.isExclusiveModeActive()) {
   			try {
   				Thread.sleep(200);
   			} catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
   				return false;
   			}
   			if (timePoint + loadImageTimeOut < System.currentTimeMillis()) {
   	    		 // тут обрабатываем ответ на авторепорт 
   	      	    String ok ="01";
   	      	    String body =""; 

   	      	    model.addPacketToAgent(new ComPacket(ComUtils.makePiritCommand(result.getPacketId(), result.getPacketCommand(), ok, body), ComPacket.STATUS.PACKET, result.getPacketId(), result.getPacketCommand()));
   	      	    LOG.debug("Model in sendImageMode. send auto answer --> {}", result);
   				
				return false;
   	        }
   		}

		// The flags are read again, so if one was set after the loop ended, false is returned with
		// neither a send nor an auto answer.
		if (!model.isSendImageMode() && !model.isExclusiveModeActive()) {
			model.sendStopTcp();

			model.sendCommandToPhysical(result);
			return true;
		}
		return false;

	}
	
	public boolean isActive(){
		return active;
	}

    /**
     * Setting bis to null makes the second call, from run's finally after readData's catch, a
     * no-op.
     */
    private void closeStream() {
        if (bis != null) {
            try {
                bis.close();
                bis = null;
            } catch (IOException e) {
                LOG.error("Error input stream error", e);
            }
        }
    }
	
	
}

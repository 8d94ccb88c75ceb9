package org.quaterix.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorTrafficFromPrinterTCPThread implements Runnable, PackageReaderListener {

	protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

	protected ProxyModel model;
	
	protected PackageReader packageReader;
	/**
	 * This default is replaced by 50005 in the constructor.
	 */
	protected int serverPort = 50003;
	protected String address = "127.0.0.1";
	protected Socket socket = null;
	protected InputStream sin = null;
	protected OutputStream sout = null;
	protected BufferedInputStream in = null;
	protected BufferedOutputStream out = null;
	/**
	 * Used as the connect timeout in `connectSocket`, not as a socket read timeout.
	 */
	protected int readTimeOut = 5000;
	private long closePortTimeOut = 5000;
	
	private long timePoint = 0;
	/**
	 * Set after the first failed connect so that repeated failures log once; a successful connect
	 * clears it.
	 */
	protected boolean logSoketError = false;
	
	protected boolean readyToGetImage = false;
	protected String threadName = "";
	protected String logMark;

	public MonitorTrafficFromPrinterTCPThread( ProxyModel model){
		this.model = model;
		this.logMark = model.getLogMark();
		// The socket is created and closed at once so that `isClosed()` is true and the first
		// `run` cycle goes straight to `connectSocket`.
		socket = new Socket();
		
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// This object is the reader's listener, so parsed packets arrive in `command`.
		packageReader = new PackageReader(false, this);
		
		serverPort = 50005;
		threadName =  " MonitorTrafficFromPrinterTCPThread TCP Thread";
	}

	/**
	 * A null result means nothing to send this cycle, and then no read is attempted either.
	 */
	protected ComPacket getPacketToSend(){
		return model.getPrinterPacketToTrafficMonitor();
	}
	
	/**
	 * Parsed packets are accepted but not acted on here.
	 */
	@Override
	public void command(ComPacket result) {
	}

	@Override
	public void run() {
		LOG.info(logMark + " " + threadName +  " started");
		while(!Thread.interrupted()){
			try {
				if(!socket.isConnected() || socket.isClosed()) {
					LOG.debug(logMark + " Socket is closed, try connect...");
					connectSocket();
				}
				if(socket.isConnected() && !socket.isClosed()) {
					ComPacket packet = getPacketToSend();
					
					// Reading happens only after a packet was sent, so replies that arrive with no
					// outgoing packet wait in the stream until the next send.
					if (packet != null) {
						//outgoing data
						if(socket.isConnected()) {
							try {
								send(out, packet);
							
							} catch (IOException e) {
								LOG.error(logMark + " Error send data : {}:{} - {}",  address, serverPort, e.getMessage());
								disconnectSocket();
							}
						}
						//read data
						if(socket.isConnected()) {
							// A `Socket` still reports `isConnected()` true after `close()`, so
							// this catches a socket just closed by a failed send and reconnects
							// before reading.
							if(socket.isClosed()) {
								connectSocket();
							}
							try {
								read(in);
							} catch (IOException e) {
								LOG.error(logMark + " Error read data : {}:{} - {}",  address, serverPort, e.getMessage());
								disconnectSocket();
							}
						}
					}
				}

				// Together with the 5 ms pause below, each cycle waits at least about 25 ms.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restoring the flag makes the following `sleep(5)` throw at once, which breaks
				// out of the loop.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOG.error(logMark + " Error : {}:{} - {}",  address, serverPort, e.getMessage());
				disconnectSocket();
			}
			//short pause before the next iteration
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				 Thread.currentThread().interrupt();
				 break;
			}
		}
		LOG.info(logMark + " " + threadName + " finished");
	}

	protected void send(OutputStream out, ComPacket packet) throws IOException {
		out.write(packet.getPacketBody());
		out.flush();
		LOG.info(logMark + " Send packet : {}", packet);
	}

	protected void read(InputStream in) throws IOException {
		// Only bytes already buffered are read, so this returns without blocking when none have
		// arrived.
		if (in.available() > 0){
			LOG.info(logMark + " Try read packet");
			byte[] data = new byte[in.available()];
			in.read(data);
			byte[] buffer =  new byte[data.length];
			System.arraycopy(data, 0, buffer, 0, data.length);
			parseReadedData(buffer);
			LOG.info(logMark + " Read data buffer{}", buffer);
		}
	}

	void parseReadedData(byte[] buffer){
		packageReader.write(buffer, buffer.length);
	}



	/**
	 * Closes the streams and socket, repeating the close in `finally` so it runs even if the first
	 * attempt threw. It then sleeps one second so the caller's next cycle does not reconnect
	 * immediately.
	 */
	private void disconnectSocket(){
		try {
			if(!socket.isClosed()){
				if(in!=null) {
					in.close();
				}
				if (out!=null) {
					out.close();
				}
				socket.close();
				LOG.error(logMark + " Disconnect Socket : {}:{} - {}",  address, serverPort);
			}
		} catch (IOException e2) {
			LOG.error(logMark + " Error read data : {}:{} - {}",  address, serverPort, e2.getMessage());
		}finally {
			try {
				if(in!=null) {
					in.close();
				}
				if (out!=null) {
					out.close();
				}
				socket.close();
				LOG.error(logMark + "Socket close : {}:{} - {}",  address, serverPort);
				//wait TimeOut and try again for connect
				Thread.sleep(1000);
			} catch (IOException e1) {
				LOG.error(logMark + "Error close socket {}", e1.getMessage());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		 }
	}

	/**
	 * A fresh `Socket` is built on every attempt because a closed socket cannot be connected
	 * again. On failure the streams are closed only on the first failure of a run of failures, and
	 * each failed attempt waits one second.
	 */
	private void connectSocket(){
		if(!logSoketError) {
			LOG.info(logMark + " Try connect to address: {}:{}",  address, serverPort);
		}
		try {
			socket = new Socket();
			InetAddress ipAddress = InetAddress.getByName(address);
			SocketAddress socketAddress = new InetSocketAddress(ipAddress, serverPort);
			socket.connect(socketAddress, readTimeOut);
			sin = socket.getInputStream();
			sout = socket.getOutputStream();
			in = new BufferedInputStream(sin);
			out = new BufferedOutputStream(sout);
			LOG.info(logMark + " Connection successful to address: {}:{}",  address, serverPort);
			logSoketError = false;
		}catch(Exception x){
			if(!logSoketError) {
				LOG.error(logMark + " Connection error: {}:{} - {}",  address, serverPort, x.getMessage());
				logSoketError = true;
				try {
					if(in!=null) {
						in.close();
					}
					if (out!=null) {
						out.close();
					}
					socket.close();
					LOG.error(logMark + " Socket closed");
				} catch (IOException e2) {
					LOG.error(logMark + " Error close socket {}", e2.getMessage());
				}
			}
			//wait TimeOut and try again for connect
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}

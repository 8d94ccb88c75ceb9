/*
 * Serves a small HTTP-style status and control endpoint on the loopback interface for one or two
 * proxy models. The thread's run loop blocks in accept and passes each socket to a ten-thread pool
 * as a ReqJob. Each job reads the request headers and takes parameters from the request line. It
 * can then change the log level, stop the program or queue a GUI stop, and finally writes a
 * JSON-like status body built from ordered maps by a recursive serializer. stopMonitor shuts the
 * pool down and closes the server socket, which ends the blocking accept.
 */
package org.quaterix.monitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.quaterix.Main;
import org.quaterix.ProxyModel;
import org.quaterix.Version;
import org.quaterix.tcp.client.agentDataTransfer.commands.StopCmd;
import org.quaterix.tcp.client.agentDataTransfer.socketTraffic.GuiClientTrafficHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorThread extends Thread {

	 /**
	  * Fixed TCP port, bound only on the loopback address in the constructor, so only local
	  * processes can connect.
	  */
	 public static final int MONITOR_PORT = 5321;
	 protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
	 private static final String threadName = "MonitorProvider socket";
	 /**
	  * Query key that triggers Main.stop when present in a request, whatever its value.
	  */
	 public static final String STOP_CMD = "stopMonitor";
	 
	 /**
	  * Stays null if binding fails in the constructor; run checks this and exits without serving.
	  */
	 private ServerSocket providerSocket;
	 private ExecutorService executor=null;
	 private ProxyModel modelOne;
	 /**
	  * Optional second model; every status and response step skips its entries when it is null.
	  */
	 private ProxyModel modelTwo;

	 public MonitorThread(ProxyModel modelOne, ProxyModel modelTwo){
		this.modelOne = modelOne;
		this.modelTwo = modelTwo;
		int workQueueSize = 10;
		int maxConnections = workQueueSize+2;	
		initExecutor();
		try{
			// The second argument is the accept backlog (10 pending connections); any bind failure
			// is caught below and only logged.
			providerSocket = new ServerSocket(MONITOR_PORT, workQueueSize, InetAddress.getLoopbackAddress());
			BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(maxConnections); 
		}catch(Exception ex) {
			LOG.error(" Init TransportProvider error", ex);
		}		
	}
	 
	
	@Override
	public void run() {
		LOG.debug(" Start monitor wait thread");
		if(providerSocket != null){
			LOG.debug(" Monitor wait thread ...");
			while (true) {
				if (Thread.interrupted()) {
					break;
				}
				try {
					waitRequest();
				}catch(InterruptedException ie){
					break;	
				}catch (Exception e) {
					if (!Thread.interrupted()) {							
						LOG.error(" ", e);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							break;
						}
					} else {
						break;
					}
				}
			}
			try {
				// Closing the socket from stopMonitor also makes a blocked accept throw, which
				// brings control to the exception branch above.
				providerSocket.close();
				LOG.error("Socket closed");
			} catch (IOException e) {
				LOG.error("Error close socket {}", e);
			} finally {
				try {
					providerSocket.close();
				} catch (IOException e) {
					LOG.error("Error finally close socket {}", e);
				}
			}
		}else{
			LOG.error(" Cannot start monitor provider - socket is null");	
		}
		LOG.info(" Monitor finished");
	}	
	
	/**
	 * Blocks until a client connects, then keeps retrying submission once per second while the
	 * executor rejects it, and stops early if the thread is interrupted.
	 */
	private void waitRequest() throws IOException, InterruptedException{
			Socket socket = providerSocket.accept();
			LOG.debug(" Request accepted");
			Runnable toExecute = new ReqJob(socket);	
			while(!Thread.interrupted()){
				try{
					executor.submit(toExecute);
					break;
				}catch(RejectedExecutionException ree){
					LOG.error(" Work queue is full, waiting");
					Thread.sleep(1000);
				}				
			}
	}
	
	/**
	 * Wraps one accepted socket for the pool; the job owns the socket, and startJob always closes
	 * it.
	 */
	private class ReqJob implements Runnable {
		private Socket socket;		
		public ReqJob(Socket socket){			
			// The constructor runs on the accepting thread inside waitRequest, so this name is
			// given to the monitor thread, not to a pool thread.
			Thread.currentThread().setName(threadName);			
			if(LOG.isDebugEnabled())
				LOG.debug(" Request from - {}, {}", socket.getRemoteSocketAddress(), socket.getInetAddress());
			this.socket = socket;
		}		
		public void run() {
			startJob(socket);
		}
	}
	
	/**
	 * Handles one request in a fixed order: parse, log level, stop, build status, optional GUI
	 * stop, write, close. Any exception is logged, and the finally block still closes the socket.
	 */
	protected void startJob(Socket socket){
		try {
			LOG.debug(" Do monitor request job: {}", socket.getInetAddress());
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String request = readInputHeaders(in);
			Map<String, String> params = getRequestParams(request);
			LOG.debug(" Monitor request:\n{}", request);
			String logLevel = params.get("log_level");
			if (logLevel != null) {
				// Level.toLevel falls back to DEBUG for a name it does not recognize.
				Level level = Level.toLevel(logLevel);
				if (level != null) {
					Main.configureLogger(level, 4, true);
					LOG.warn("log level changed: {}", level);
				}
			}
			if (params.get(STOP_CMD) != null) {
				LOG.info("Service stopMonitor");
				// The stop runs before the response is built, so the client still receives the
				// status if the job survives the shutdown.
				Main.stop();
			}
			// The status is built even when a GUI stop later replaces it with the short OK body.
			byte[] response = getProxyStatusJSON().getBytes();
			if (params.get("gui_stop") != null) {	
			  if (modelOne!=null &&modelOne.isStartGui())	
				{
				LOG.info("Send Gui Stop");
				GuiClientTrafficHolder.getInstance().addToSendData(new StopCmd( 0, "0").getCommand());	
				response = (
						"{\r\n" + 
						"Result: OK\r\n" + 
						"}").getBytes();
				}
			}
			
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			// When modelOne is null, no header or body is written and the client just sees the
			// connection close.
			if (modelOne != null) {
				String respHeader =
						"HTTP/1.1 200 OK\n" + 
						"Content-Type: application/json\n" + 
						"Content-Length: " + response.length + "\n"+
						"\n";
				out.write(respHeader.getBytes());
				out.write(response);
			}
			out.flush();
		} catch (Exception ex) {
			LOG.error(" TransportProvider start job error", ex);
		} finally {
			try {
				socket.close();
			} catch (IOException ex) {
				LOG.error(" TransportProvider socket close error", ex);
			}
		}
	}
	
	
	/**
	 * Takes the text between the first slash and " HTTP" and splits it on '&' and '='. For example
	 * "GET /log_level=WARN&stopMonitor HTTP/1.1" gives log_level=WARN and stopMonitor="". A piece
	 * that does not split into exactly two parts, such as "a=b=c", maps its first part to "". A
	 * later duplicate key overwrites an earlier one.
	 */
	private Map<String, String> getRequestParams(String request) {
		Map<String, String> params = new HashMap<String, String>();
		int startIndex = request.indexOf("/");
		if (startIndex != -1) {
			int endIndex = request.indexOf(" HTTP", startIndex);
			if (endIndex != -1) {
				String result = request.substring(startIndex + 1, endIndex);
				LOG.debug(" Request url: {}", result);	
				String[] paramsSrc = result.split("&");
				for (String p : paramsSrc) {
					String[] paramSrc = p.split("=");
					String paramValue = "";
					if(paramSrc.length==2){
						paramValue = paramSrc[1];
					}
					params.put(paramSrc[0], paramValue);
				}
			}
		}
		return params;
	}	
	
	/**
	 * Reads lines until a blank line or end of stream and joins them with CRLF, so only the
	 * request line and headers are returned and any body is left unread.
	 */
	private String readInputHeaders(InputStream in) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String header = "";
		while (true) {
			String s = br.readLine();
			if (s == null || s.trim().length() == 0) {
				break;
			}
			header += s + "\r\n";
		}
		return header;
	}
	
	private String getProxyStatusJSON() {	
		Map<String, Object> status = getProxyStatus();	
		String step = "";
		String result = objToString(status, step);
		return result;
	}
	
	/**
	 * A value whose class is in this set is written without quotes; any other non-null value is
	 * quoted.
	 */
	private static Set<Class> primitiveClass = new HashSet<Class>();
	static {
		primitiveClass.add(Byte.class);
		primitiveClass.add(byte.class);
		primitiveClass.add(Short.class);
		primitiveClass.add(short.class);
		primitiveClass.add(Integer.class);
		primitiveClass.add(int.class);
		primitiveClass.add(Long.class);
		primitiveClass.add(long.class);
		primitiveClass.add(Float.class);
		primitiveClass.add(float.class);
		primitiveClass.add(Double.class);
		primitiveClass.add(double.class);
		primitiveClass.add(Boolean.class);
		primitiveClass.add(boolean.class);
	}
	
	/**
	 * Recursively renders maps as braces, indenting each level by two spaces through step. For
	 * example {"a":1} at step "" becomes "{", a CRLF, two spaces plus "a":1, a CRLF and "}". The
	 * trailing separator is cut only when entries exist, so an empty map renders as a brace, two
	 * CRLFs and a closing brace.
	 */
	private String objToString(Object obj, String step){
		if(obj instanceof Map){
			String result = "{\r\n";
			String zap = ",\r\n"; 
			Map<String, Object> map = (Map<String, Object>)obj;
			for (Map.Entry<String, Object> s : map.entrySet()) {
				result += (step + "  \"" + s.getKey() + "\":" + objToString(s.getValue(), step + "  ") + zap);
			}	
			if(map.size()>0){
				result = result.substring(0, result.length() - zap.length());
			}
			result += ("\r\n" + step + "}");
			return result;	
		}else{
			return toJSONValue(obj);
		}
	}
	
	private String toJSONValue(Object val){
		if(val==null){
			// A null return, concatenated by the caller, appears as the text null in the output.
			return null;
		}else{			
			if(primitiveClass.contains(val.getClass())){
				return val.toString();
			}else{
				return "\"" + val + "\"";
			}
		}	
	}	
	
	
	
	/**
	 * LinkedHashMap keeps insertion order, so keys appear in the response in the order they are
	 * put here. modelOne is dereferenced unconditionally, and any exception here is caught by
	 * startJob.
	 */
	private  Map<String, Object> getProxyStatus(){
		Map<String, Object> result = new java.util.LinkedHashMap<String, Object>();
		Map<String, Object> virtualPortOne = new java.util.LinkedHashMap<String, Object>();
		Map<String, Object> virtualPortTwo = new java.util.LinkedHashMap<String, Object>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS");  
		
		result.put("Version ", Version.getVersion());		
		virtualPortOne.put("Name", modelOne.getVirtualConnector().getPortName());
		virtualPortOne.put("BaudRate",modelOne.getVirtualConnector().getBaudRate());
		virtualPortOne.put("Opened", modelOne.getVirtualConnector().isOpen());
		virtualPortOne.put("LastInputTime", modelOne.getLastVirtualInputTime());
		if(modelTwo!=null){
			virtualPortTwo.put("Name", modelTwo.getVirtualConnector().getPortName());
			virtualPortTwo.put("BaudRate", modelTwo.getVirtualConnector().getBaudRate());
			virtualPortTwo.put("Opened", modelTwo.getVirtualConnector().isOpen());	
			virtualPortTwo.put("LastInputTime", modelTwo.getLastVirtualInputTime());
		}
		
		Map<String, Object> physicalPortOne = new java.util.LinkedHashMap<String, Object>();
		Map<String, Object> physicalPortTwo = new java.util.LinkedHashMap<String, Object>();
		physicalPortOne.put("Name", modelOne.getPhysicalConnector().getPortName());
		physicalPortOne.put("BaudRate",modelOne.getPhysicalConnector().getBaudRate());
		physicalPortOne.put("Opened", modelOne.getPhysicalConnector().isOpen());
		physicalPortOne.put("LastInputTime", modelOne.getLastPhysicalInputTime());	
		if(modelTwo!=null){
			physicalPortTwo.put("Name", modelTwo.getPhysicalConnector().getPortName());
			physicalPortTwo.put("BaudRate", modelTwo.getPhysicalConnector().getBaudRate());
			physicalPortTwo.put("Opened", modelTwo.getPhysicalConnector().isOpen());
			physicalPortTwo.put("LastInputTime", modelTwo.getLastPhysicalInputTime());
		}
		result.put("virtualPort_1", virtualPortOne);
		result.put("physicalPort_1", physicalPortOne);	
		result.put("tcpFailSendCount_1", modelOne.getTcpFailSendCount());	
		// The error message is added only when at least one TCP send has failed.
		if(modelOne.getTcpFailSendCount()>0){
			result.put("tcpFailError", modelOne.getTcpFailSendMessage());
		}
		if(modelTwo!=null){
			result.put("virtualPort_2", virtualPortTwo);
			result.put("physicalPort_2", physicalPortTwo);
			result.put("tcpFailSendCount_2", modelTwo.getTcpFailSendCount());
			if(modelTwo.getTcpFailSendCount()>0){
				result.put("tcpFailError_2", modelTwo.getTcpFailSendMessage());
			}
		}
						
		return result;
	}
	
	public void stopMonitor(){
		 // shutdownNow interrupts the running jobs; the socket close below releases the monitor
		 // thread from accept.
		 executor.shutdownNow();
         if(providerSocket!=null){
             try{providerSocket.close();}catch(Exception e){};
         }  
	}
	
	 private void initExecutor(){
		 
	        	// Ten pool threads, each named with an increasing index, such as the suffixes _0
	        	// and _1. A Runnable that is itself a Thread is renamed and returned instead of
	        	// being wrapped.
	        	executor = Executors.newScheduledThreadPool(10, new ThreadFactory() {

		        	    private AtomicInteger threadIndex = new AtomicInteger(0);
		        		
		        		 @Override
		        		  public Thread newThread(Runnable r) {
		        			String nameCommon = "Proxy-Internal-Pool-Executor_" + threadIndex.getAndIncrement();
		        		    if (r instanceof Thread) {
		        		      Thread thread = (Thread) r;
		        		      thread.setName(nameCommon  + "_" + r.getClass().getName());
		        		      return thread;
		        		    } else {
		        		      return new Thread(r, nameCommon);
		        		    }
		        		  }
		        	});
	    }

}

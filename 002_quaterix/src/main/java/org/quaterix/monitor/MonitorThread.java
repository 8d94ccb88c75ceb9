/*
 * Serves a small HTTP-style monitor endpoint on the loopback address. The constructor prepares a
 * fixed JSON version reply, creates a one-thread executor and binds the server socket. `run` then
 * loops: it accepts each connection and hands it, wrapped in a `ReqJob`, to the executor.
 * `startJob` reads the request headers, parses parameters from the request path, can change the
 * log level or stop the application, then writes a `200` JSON reply and closes the connection. If
 * binding fails in the constructor, `run` only logs the failure and returns.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Level;
import org.quaterix.Main;
import org.quaterix.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorThread extends Thread {

    public static final int MONITOR_PORT = 5321;
    public static final String STOP_CMD = "stopMonitor";
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    /**
     * Built once in the constructor and shared by every request; the stop command swaps in a
     * different reply only for its own request.
     */
    private final byte[] response;
    private ServerSocket providerSocket;
    private ExecutorService executor = null;

    public MonitorThread() {
        // For a version "1.2" the body is `{"Version": "1.2"}`; `getBytes()` uses the platform
        // default charset.
        response = ("{\"Version\": \""+ Version.getVersion() + "\"}").getBytes();

        initExecutor();
        try {
            // Backlog of 10, bound to loopback only. If binding throws, the error is logged and
            // `providerSocket` stays null, which `run` checks before doing anything.
            providerSocket = new ServerSocket(MONITOR_PORT, 10, InetAddress.getLoopbackAddress());
        } catch (Exception ex) {
            LOG.error(" Init TransportProvider error", ex);
        }
    }
    
	@Override
    public void run() {
        LOG.debug(" Start monitor wait thread");
		if (providerSocket != null) {
            LOG.debug(" Monitor wait thread ...");
			try {
				while (true) {
					// `Thread.interrupted()` clears the interrupt flag as it reads it, so the
					// break is the only place the interrupt is acted on here.
					if (Thread.interrupted()) break;
					try {
						waitRequest();
					} catch (InterruptedException ie) {
						break;
				    } catch (Exception e) {
	                    // Any other failure is logged and followed by a one-second pause, so
	                    // repeated accept errors do not spin the loop.
	                    if (Thread.interrupted()) break;
			            LOG.error(" ", e);
	                    try { Thread.sleep(1000); } catch (InterruptedException ie) {
	                        break;
	                    }
			        }
				}
				try {
					providerSocket.close();
                    LOG.error("Socket closed");
				} catch (IOException e) { LOG.error("Error close socket", e); }
			} finally {
				// Runs even when an unchecked exception escapes the loop, so the listening port is
				// released on every exit path.
				try {
					providerSocket.close();
				} catch (IOException e) { LOG.error("Error finally close socket", e); }
			}
		} else {
		    LOG.error(" Cannot start monitor provider - socket is null");
		}
        LOG.info(" Monitor finished");
    }

	private void waitRequest() throws IOException, InterruptedException {
        // Blocks until a client connects; the accepted socket becomes owned by the job, which
        // closes it.
        Socket socket = providerSocket.accept();
        LOG.debug(" Request accepted");
        ReqJob toExecute = new ReqJob(socket);
        // If the executor rejects the job, submission is retried once per second until it is
        // accepted or this thread is interrupted.
        while (!Thread.interrupted()) {
            try {
                executor.submit(toExecute);
            }
            catch (RejectedExecutionException ree) {
                LOG.error(" Work queue is full, waiting");
                Thread.sleep(1000);
                continue;
            }
            break;
        }
    }

	/**
	 * Carries one accepted socket to the executor thread so the accept loop is not held up while a
	 * request is read and answered.
	 */
	private class ReqJob implements Runnable {
        private Socket socket;
        
        public ReqJob(Socket socket) {
            if (MonitorThread.this.LOG.isDebugEnabled())
                MonitorThread.this.LOG.debug(" Request from - {}, {}", socket.getRemoteSocketAddress(), socket.getInetAddress());
            this.socket = socket;
        }

        @Override
        public void run() {
            startJob(socket);
        }
    }


    /**
     * Each call handles exactly one request and closes the socket in `finally` whatever happens;
     * exceptions are logged, not rethrown. Requests run one at a time because the executor has a
     * single thread.
     */
    protected void startJob(Socket socket) {
        InputStream in = null;
        OutputStream out = null;
        try {
            LOG.debug(" Do monitor request job: {}", socket.getInetAddress());
            in = new BufferedInputStream(socket.getInputStream());

            String requestStr = readInputHeaders(in);
            Map<String, String> params = getRequestParams(requestStr);
            LOG.debug(" Monitor request:\n{}", requestStr);

            // The parameter is read from the path without a leading `?`: `GET /log_level=WARN
            // HTTP/1.1` yields key `log_level`, while `/?log_level=WARN` yields key `?log_level`
            // and is ignored.
            String logLevel = params.get("log_level");
            if (logLevel != null) {
                Level l = Level.toLevel(logLevel);
                if (l != null) {
                    Main.configureLogger(l, 4, true);
                    LOG.warn("log level changed: {}", l);
                }
            }

            // Local copy, so replacing it for the stop reply leaves the shared field untouched.
            byte[] response = this.response;
            // Presence alone triggers the stop; `GET /stopMonitor HTTP/1.1` maps the key to an
            // empty value, which is not null.
            if (params.get(STOP_CMD) != null) {
                LOG.info("Service "+STOP_CMD);
                Main.stop();
                response = "{\r\nResult: stopped\r\n}".getBytes();
            }

            // Send the response
            out = new BufferedOutputStream(socket.getOutputStream());
            // `Content-Length` is the byte length of the body, e.g. 22 for a 22-byte JSON reply;
            // header lines end with `\n` and a blank line separates the body.
            String respHeader = "HTTP/1.1 200 OK\n"
                + "Content-Type: application/json\n"
                + "Content-Length: " + response.length + "\n\n";
            out.write(respHeader.getBytes());
            out.write(response);
            out.flush();

        } catch (Exception ex) {
            LOG.error("TransportProvider start job error", ex);
        } finally {
            if (in != null) try { in.close(); } catch (IOException e1) { }
            if (out != null) try { out.close(); } catch (IOException e1) { }
            try { socket.close(); } catch (IOException ex) { LOG.error("TransportProvider socket close error", ex); }
        }

    }

    /**
     * Takes everything between the first `/` and the following ` HTTP`, splits it on `&`, then
     * each part on `=`. For `/a=1&b HTTP/1.1` the result is `{a=1, b=""}`. A part like `a=1=2`
     * splits into three pieces, so it is stored with an empty value. An empty path gives the
     * single key "" with value "".
     */
    private Map<String, String> getRequestParams(String request) {
        Map<String, String> params = new HashMap<String, String>();
        int startIndex = request.indexOf("/");
        if (startIndex != -1) {
            int endIndex = request.indexOf(" HTTP", startIndex);
            if (endIndex != -1) {
                String result = request.substring(startIndex+1, endIndex);
                LOG.debug(" Request url: {}", result);
                String[] paramsSrc = result.split("&");
                for (String p : paramsSrc) {
                    String[] paramSrc = p.split("=");
                    String paramValue = "";
                    if (paramSrc.length == 2) {
                        paramValue = paramSrc[1];
                    }
                    params.put(paramSrc[0], paramValue);
                }
            }
        }
        return params;
    }
    
    /**
     * Reads lines until a blank line or end of stream and joins them with CRLF; no request body is
     * read. Decoding uses the platform default charset.
     */
    private String readInputHeaders(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String header = "";
        while(true) {
            String s = br.readLine();
            if (s == null ||
                s.trim().length() == 0) {
                break;
            }
            header += s + "\r\n";
        }
        return header;
    }

    /**
     * A single worker thread, so accepted requests are processed strictly in submission order.
     */
    private void initExecutor() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                String nameCommon = "MonitorThread_request";
                if (r instanceof Thread) {
                    Thread thread = (Thread)r;
                    thread.setName(nameCommon + "_" + r.getClass().getName());
                    return thread;
                } else {
                    return new Thread(r, nameCommon);
                }
            }
        });
    }
    
}

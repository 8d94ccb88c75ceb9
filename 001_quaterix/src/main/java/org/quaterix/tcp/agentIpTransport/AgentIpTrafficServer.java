/*
 * Runs a loopback TCP server on its own thread and accepts agent connections one after another.
 * Bytes from the agent are fed into a PackageReader, which gets this object as its listener, and
 * command() passes each assembled packet to the physical device through the model. Between reads,
 * the serving loop writes to the agent every packet the model has waiting for it. stopServer,
 * called from another thread, ends this by interrupting the thread and closing the sockets that
 * block accept and read.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Канал программы Агент: сервер на agent_data_port, одно соединение за раз.
 * Пакеты агента уходят на принтер, ответы принтера с id 0x01-0x1F (ProxyModel.getPacketToAgent) - агенту.
 */
public class AgentIpTrafficServer extends Thread implements PackageReaderListener {
    private final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    /**
     * run() binds to this port once at startup, so setServerPort only takes effect if it is called
     * before start().
     */
    private int serverPort = 9998;
    private final String address = "127.0.0.1";
    private String logMark = "";
    private ProxyModel model;

    /**
     * Both sockets are volatile so that stopServer, running on another thread, sees the ones run()
     * is currently blocked on.
     */
    private volatile Socket socket = null;
    private volatile ServerSocket serverSocket = null;

    public AgentIpTrafficServer(ProxyModel model) {
        this.model = model;
    }

    public void setLogMark(String logMark) {
        this.logMark = logMark;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * An interrupt alone does not wake a blocked accept, so closing the server socket makes accept
     * throw. run() then sees the interrupt flag and leaves its loop.
     */
    public void stopServer() {
        interrupt();
        try {
            if (serverSocket != null) serverSocket.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            LOG.error(logMark + " Error close agent socket {}", e.getMessage());
        }
    }

    @Override
    public void run() {
        // The backlog is 50, and the socket is bound to the loopback address. A bind failure goes
        // to the outer catch, and the thread ends.
        try (ServerSocket server = new ServerSocket(serverPort, 50, InetAddress.getByName(address))) {
            serverSocket = server;
            // Thread.interrupted() clears the flag as it tests it, so one interrupt ends the loop
            // once.
            while (!Thread.interrupted()) {
                LOG.debug(logMark + " Wait agent connection to " + address + ":" + serverPort);
                // Each accepted socket is closed when serve returns, whether by end of stream,
                // interruption or an I/O error, before the next accept.
                try (Socket s = server.accept()) {
                    socket = s;
                    LOG.debug(logMark + " Agent connected");
                    serve(s);
                } catch (IOException e) {
                    LOG.error(logMark + " Agent connection error {}", e.getMessage());
                }
                LOG.debug(logMark + " Agent disconnected");
            }
        } catch (IOException e) {
            LOG.error(logMark + " Error start agent server {}", e);
        }
        LOG.info(logMark + " Agent server stopped");
    }

    private void serve(Socket s) throws IOException {
        PackageReader packageReader = new PackageReader(true, this);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        // The 10 ms read timeout turns the blocking read into a poll. The loop therefore comes
        // back at least every 10 ms to send printer replies, even while the agent sends nothing.
        s.setSoTimeout(10);
        byte[] data = new byte[4096];
        int read = 0;
        // read starts at 0 so the first pass runs, and it becomes -1 once the agent closes its
        // side of the connection.
        while (read >= 0 && !isInterrupted()) {
            try {
                // Only the bytes actually read are passed on. For example, a 12-byte read writes
                // 12 bytes, not the whole 4096-byte buffer.
                if ((read = in.read(data)) > 0) {
                    LOG.debug(logMark + " Agent read --> {}", new ByteArrayLog(data, read));
                    packageReader.write(data, read);
                }
            } catch (SocketTimeoutException e) {
                // агент молчит - отдаём ему ответы принтера
            }
            ComPacket packet;
            // Sends every waiting packet before the next read, stopping when getPacketToAgent
            // returns null.
            while ((packet = model.getPacketToAgent()) != null) {
                out.write(packet.getPacketBody());
                LOG.info(logMark + " Agent send <-- {}", packet);
            }
        }
    }

    /**
     * Leaves TCP read mode first if it is on, then hands the agent's packet to the physical device
     * through the model.
     */
    @Override
    public void command(ComPacket result) {
        LOG.info(logMark + " Agent read --> {}", result);
        if (model.isTcpReadMode()) {
            model.turnOffTcpReadMode();
        }
        model.sendCommandToPhysical(result);
    }
}

/*
 * Streams packets from the model's cash-side traffic-monitor queue to a TCP listener on port
 * 50006. It overrides run() with a simpler loop than BaseTCPThread: there is no hardware-checker
 * wait and no ENQ/ACK ping, and it reconnects whenever the socket is not connected or is closed.
 * Each pass takes at most one packet, writes it, and polls for reply bytes only when a packet was
 * taken. Replies go to this class's own PackageReader, but command() is empty, so assembled
 * packets are dropped. run() uses the private connectSocket and disconnectSocket declared here.
 */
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Поток TCP мониторинга трафика от кассы <br>
 * <p>
 * Извлекает пакеты из очереди монитора трафика и посылает их по протоколу TCP <br>
 * <p>
 * Наследует класс MonitorTrafficFromPrinterTCPThread <br>
 */
public class MonitorTrafficFromCashTCPThread extends MonitorTrafficFromPrinterTCPThread {

    /**
     * Declared here, so the methods of this class log through this logger, named after the runtime
     * class.
     */
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

    public MonitorTrafficFromCashTCPThread(ProxyModel model) {
        super(model);
        // A fresh reader with this object as listener, so its packets reach the empty command()
        // below.
        packageReader = new PackageReader(false, this);
        serverPort = 50006;
        threadName = " MonitorTrafficFromCashTCPThread TCP Thread";
    }

    @Override
    protected ComPacket getPacketToSend() {
        // The source of every packet this thread sends.
        return model.getCashPacketToTrafficMonitor();
    }

    /**
     * Intentionally no action: decoded replies from the monitor are discarded.
     */
    @Override
    public void command(ComPacket result) {
    }

    public void run() {
        LOG.info(logMark + " {} started", threadName);
        while (!Thread.interrupted()) {
            try {
                // Reconnects when either condition fails, with no readiness check or ping first.
                if (!socket.isConnected() || socket.isClosed()) {
                    LOG.debug(logMark + " Socket is closed, try connect...");
                    connectSocket();
                }
                if (socket.isConnected() && (!socket.isClosed())) {
                    ComPacket packet = getPacketToSend();

                    // Nothing is written or read on a pass where the queue gave no packet.
                    if (packet != null) {
                        if (socket.isConnected()) {
                            try {
                                send(out, packet);
                            } catch (IOException e) {
                                LOG.error(logMark + " Error send data : {}:{} - {}", address, serverPort, e.getMessage());
                                // After a failed write the socket is dropped, and the next pass
                                // reconnects.
                                disconnectSocket();
                            }
                        }
                        if (socket.isConnected()) {

                            // Reconnects if the socket closed, so the read below has fresh
                            // streams.
                            if (socket.isClosed()) {
                                connectSocket();
                            }
                            try {
                                // Reads only after a packet was sent, and never blocks, because
                                // read() checks available() first.
                                read(in);
                            } catch (IOException e) {
                                LOG.error(logMark + " Error read data : {}:{} - {}", address, serverPort, e.getMessage());
                                disconnectSocket();
                            }

                        }
                    }
                }
                // Together with the 5 ms pause below, each pass idles about 25 ms. That caps
                // output near 1000 / 25 = 40 packets per second, not counting I/O time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOG.error(logMark + " Error : {}:{} - {}", address, serverPort, e.getMessage());
                // Any other failure drops the socket so the next pass reconnects.
                disconnectSocket();
            }


            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        LOG.info(logMark + " {} finished", threadName);
    }

    @Override
    protected void send(OutputStream out, ComPacket packet) throws IOException {
        // Flushing pushes the packet through the BufferedOutputStream at once.
        out.write(packet.getPacketBody());
        out.flush();
        LOG.info(logMark + " Send packet : {}", packet);
    }

    @Override
    protected void read(InputStream in) throws IOException {
        // Reads only what is already buffered and passes a copy to parseReadedData.
        if (in.available() > 0) {
            LOG.info(logMark + " Try read packet");
            byte[] data = new byte[in.available()];
            in.read(data);
            byte[] methodBuffer = new byte[data.length];
            System.arraycopy(data, 0, methodBuffer, 0, data.length);
            parseReadedData(methodBuffer);
            LOG.info(logMark + " Read data buffer{}", methodBuffer);
        }
    }

    @Override
    void parseReadedData(byte[] buffer) {
        // The whole chunk goes to the reader, whose callback is the empty command().
        packageReader.write(buffer, buffer.length);
    }

    private void disconnectSocket() {
        try {
        } finally {
            // Closes the streams and socket, then repeats the close in a finally block so the
            // socket ends up closed even if the first attempt throws.
            try {
                if (!socket.isClosed()) {
                    if (in != null) in.close();
                    if (out != null) out.close();
                    socket.close();
                    LOG.error(logMark + " Disconnect Socket : {}:{} - {}", address, serverPort);
                }
            } catch (IOException e) {
                LOG.error(logMark + " Error read data : {}:{} - {}", address, serverPort, e.getMessage());
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                    socket.close();
                    LOG.error(logMark + "Socket close : {}:{} - {}", address, serverPort);
                    // The 1 s pause after closing keeps run() from reconnecting in a tight loop.
                    Thread.sleep(1000);
                } catch (IOException e) {
                    LOG.error(logMark + "Error close socket {}", e.getMessage());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

        }
    }

    private void connectSocket() {
        if (!logSoketError) {
            LOG.info(logMark + " Try connect to address: {}:{}", address, serverPort);
        }
        try {
            // Each attempt uses a new Socket with a readTimeOut connect timeout.
            socket = new Socket();
            InetAddress ipAddress = InetAddress.getByName(address);
            SocketAddress socketAddress = new InetSocketAddress(ipAddress, serverPort);

            socket.connect(socketAddress, readTimeOut);
            sin = socket.getInputStream();
            sout = socket.getOutputStream();
            in = new BufferedInputStream(sin);
            out = new BufferedOutputStream(sout);
            LOG.info(logMark + " Connection successful to address: {}:{}", address, serverPort);
            logSoketError = false;
        } catch (Exception x) {
            // Only the first failure in a row is logged and closes the streams; later failures
            // stay silent until a connect succeeds. Every failure waits 1 s before returning.
            if (!logSoketError) {
                LOG.error(logMark + " Connection error: {}:{} - {}", address, serverPort, x.getMessage());
                logSoketError = true;
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    socket.close();
                    LOG.error(logMark + " Socket closed");
                } catch (IOException e) {
                    LOG.error(logMark + " Error close socket {}", e.getMessage());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}

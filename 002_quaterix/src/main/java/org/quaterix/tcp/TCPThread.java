/*
 * Runs as a worker that takes outbound packets from the shared model and joins the fragments of
 * one request in a buffer. On the last fragment it does one blocking request and reply over a new
 * socket. The header of fragment 1 is kept as the request header: its destination picks the
 * endpoint, and asResponse turns it around for the reply passed to model.responseTCP. Fragments
 * must come in order with number 1 first, because only that one clears the buffer.
 */
package org.quaterix.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import org.quaterix.ProxyModel;
import org.quaterix.SettingsManager;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.TcpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPThread implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(TCPThread.class);

    private static final int HEADER_SIZE = 30;
    private final SettingsManager settings;
    /**
     * Collects fragment payloads across exchange calls; reset only when a fragment numbered 1
     * arrives.
     */
    private ByteArrayOutputStream tcpBodyOut = new ByteArrayOutputStream();

    private TcpHeader tcpHeader = null;
    private ProxyModel model;
    /**
     * Used as the socket read timeout and as the stall limit in readSocketStream; connecting has
     * its own 10-second limit.
     */
    private final int readTimeout = (int) TimeUnit.SECONDS.toMillis(20);
    private final int connectTimeout = (int) TimeUnit.SECONDS.toMillis(10);

    public TCPThread(ProxyModel model) {
        this.model = model;
        this.settings = model.getSettings();
    }

    public void setTcpHeader(TcpHeader tcpHeader) {
        this.tcpHeader = tcpHeader;
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        LOG.debug("TCP thread started");
        // Thread.interrupted clears the flag it tests; an InterruptedException while taking a
        // packet or during the pause also ends the loop.
        while (!Thread.interrupted()) {
            try {
                ComPacket packet = model.getPacketToTcp();
                if (packet != null) {
                    exchange(packet);
                }
            } catch (InterruptedException ie) {
                break;
            } catch (Exception ex) {
                try {
                    // Pausing a second before logging keeps a repeating failure from spinning the
                    // loop.
                    Thread.sleep(1000);
                    LOG.error("", ex);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        LOG.debug("TCP finished");
    }

    private void exchange(ComPacket packet) throws IOException {
        TcpHeader header = packet.getTcpHeader();
        byte[] tcpBody = new byte[packet.getPacketBody().length - 40];
        System.arraycopy(packet.getPacketBody(), 40, tcpBody, 0, tcpBody.length);

        // The unboxed counter is compared with 1; that fragment resets the buffer and becomes the
        // header used for sending and for the reply.
        if (header.getSeqNo() == 1) {
            tcpBodyOut.reset();
            tcpHeader = header;
        }
        tcpBodyOut.write(tcpBody);

        // Long.equals compares values, so fragments 1, 2 and 3 of a 3-fragment request are
        // appended in turn, and the joined body goes out on the third.
        if (header.getSeqNo().equals(header.getArcNo())) {
            sendPacket();
        } else if (header.getSeqNo() > header.getArcNo()) {
            LOG.debug("try write seq = {} of arc = {}", header.getSeqNo(), header.getArcNo());
        }
    }

    private void closeSocket(Socket requestSocket) {
        try {
            requestSocket.close();
        } catch (IOException ex) {
            LOG.warn("Error on close socket: {}", ex.getMessage());
        }
    }

    private void sendPacket() {
        model.setAutoAnswerMode(false);
        Socket requestSocket = null;

        // Read before the try so the catch can log and switch on the cool-down for the same
        // endpoint.
        String host = tcpHeader.getDstIp();
        int port = tcpHeader.getDstPort();

        try {
            model.tcpSendInProcess(true);
            // A zero address sends the failure notice without opening a socket; the address
            // settings are refreshed only in TCP read mode.
            if (tcpHeader.getDstIp().equals("0.0.0.0")) {
                model.sendFailTcpCommandToPhysic();
                if (model.isTcpReadMode()) {
                    settings.refresh(settings.getOfdIP());
                    settings.refresh(settings.getOismIP());
                }
            } else {
                requestSocket = new Socket();
                requestSocket.setSoTimeout(readTimeout);
                SocketAddress socketAddress = new InetSocketAddress(host, port);
                // The socket connects even when read mode is off. send and read then skip I/O, yet
                // a successful connect still turns off the cool-down.
                requestSocket.connect(socketAddress, connectTimeout);
                send(new BufferedOutputStream(requestSocket.getOutputStream()));
                read(new BufferedInputStream(requestSocket.getInputStream()));
                model.getModeManager().getCoolDownMode(host, port).disable();
            }
        } catch (Exception ex) {
            LOG.error("Unable to connect to {}:{} ({})", host, port, ex.getMessage());
            // Any failure in connecting, sending, reading or building the reply lands here. The
            // model is notified and the endpoint's cool-down is switched on.
            model.sendFirstStopTcp("Unable to connect");
            model.getModeManager().getCoolDownMode(host, port).enable();
            if (model.isTcpReadMode()) {
                settings.refreshIfExpired(settings.getOfdIP());
                settings.refreshIfExpired(settings.getOismIP());
            }
        } finally {
            // Runs on every path, including the zero-address one, so the in-progress flag is
            // always reset.
            model.tcpSendInProcess(false);
            if (requestSocket != null) {
                closeSocket(requestSocket);
            }
        }
    }

    private void send(OutputStream out) throws IOException {
        if (!model.isTcpReadMode()) {
            LOG.debug("Sending will not be performed (tcp mode disabled)");
            return;
        }
        byte[] bytes = tcpBodyOut.toByteArray();
        LOG.debug("Sending data ({}): {}", bytes.length, ByteArrayLog.onlyHex(bytes));
        out.write(bytes);
        out.flush();
    }

    protected void read(InputStream in) throws IOException {
        if (!model.isTcpReadMode()) {
            LOG.debug("Reading will not be performed (tcp mode disabled)");
            return;
        }
        byte[] head = readSocketStream(in, HEADER_SIZE, "head");
        int messageLength = getPacketLength(head);
        LOG.debug("Read header (message length {}): {}", messageLength, ByteArrayLog.onlyHex(head));
        byte[] data = readSocketStream(in, messageLength, "body");
        LOG.debug("Read data ({}): {}", data.length, ByteArrayLog.onlyHex(data));
        ByteArrayOutputStream fullOut = new ByteArrayOutputStream(head.length + data.length);
        fullOut.write(head);
        fullOut.write(data);

        // Checked again after the blocking reads, so a mode switched off during them discards the
        // reply.
        if (!model.isTcpReadMode()) {
            LOG.debug("Answer will be discarded (tcp mode disabled)");
            return;
        }
        model.responseTCP(getResponseTcpCommand(fullOut));
    }

    private ComPacket getResponseTcpCommand(ByteArrayOutputStream response) throws IOException {
        // Wraps the reply in a 0x84 command that carries the reply size as text, with the rebuilt
        // TCP packet attached as its body.
        ComPacket headerPacket = ProxyModel.makeCommand(0x84, SettingsManager.INTERNAL_TCP_RESULT_PACKET_ID, ComPacket.STATUS.TCP, "" + response.size());
        ComPacket bodyPacket = getResponse(response);
        headerPacket.setBodyPacket(bodyPacket);
        return headerPacket;
    }

    private ComPacket getResponse(ByteArrayOutputStream response) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The length field is the reply size plus 40 for the header itself; asResponse rewrites
        // the stored request header's bytes in place.
        TcpHeader responseTcpHeader = new TcpHeader(tcpHeader.asResponse(response.size() + 40));
        baos.write(responseTcpHeader.getBody());
        baos.write(response.toByteArray());

        return new ComPacket(baos.toByteArray(), ComPacket.STATUS.TCP, null, null, responseTcpHeader);
    }

    private byte[] readSocketStream(InputStream is, int partSize, String description) throws IOException {
        byte[] head = new byte[partSize];
        int allCount = 0;
        long timeOutStart = System.currentTimeMillis();
        while (is.available() >= 0
            ) {
            int read = is.read(head, allCount, partSize - allCount);
            allCount += read;
            if (read == -1) {
                throw new IOException("read TCP " + description + " fail");
            } else if (read == 0) {
                if (timeOutStart + readTimeout < System.currentTimeMillis()) {
                    throw new IOException("Timeout get answer " + description + " from Server");
                }
            } else {
                timeOutStart = System.currentTimeMillis();
            }
            if (allCount >= partSize) {
                break;
            }
        }
        if (allCount == partSize) {
            return head;
        }
        throw new IOException("Can't get answer " + description + " from Server, get " + allCount + " bytes");
    }

    private static int getPacketLength(byte[] buffer) {
        // Bytes 24 and 25 of the 30-byte head hold the body length, low byte first: 0x00, 0x01
        // means 256 bytes.
        return (buffer[24] & 0xFF) | ((buffer[25] & 0xFF) << 8);
    }

}

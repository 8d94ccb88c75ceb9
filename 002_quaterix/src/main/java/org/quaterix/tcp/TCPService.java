/*
 * Forwards one request to a remote TCP endpoint synchronously and wraps the reply as a packet.
 * sendToOism and sendToOkp pick the address and timeout settings. sendCommandToTCP strips the
 * 40-byte header, sendPacket connects to the destination that header names, and readMark reads a
 * 30-byte reply head whose length field sizes the body that follows. The reply gets a copy of the
 * request header turned around by asResponse, and exceptions on the way end as
 * ComPacket.NAK_PACKET.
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
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.quaterix.ProxyModel;
import org.quaterix.SettingValue;
import org.quaterix.WritableSetting;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.TcpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPService {

    private static final Logger LOG = LoggerFactory.getLogger(TCPService.class);

    /**
     * Size of the fixed reply head read before the body; its bytes 24 and 25 carry the body
     * length.
     */
    private static final int HEADER_SIZE = 30;
    private ProxyModel model;

    public TCPService(ProxyModel model) {
        this.model = model;
    }

    public ComPacket sendToOism(ComPacket packet) {
        // Falls back to 3 seconds when the timeout setting is empty or not a number; the OKP path
        // uses 30.
        return sendCommandToTCP(packet, model.getSettings().getOismIP(),
                    model.getSettings().getOismTimeout(), 3);
    }

    public ComPacket sendToOkp(ComPacket packet) {
        return sendCommandToTCP(packet, model.getSettings().getOkpIP(),
                    model.getSettings().getOkpTimeout(), 30);
    }

    /**
     * Returns seconds. A setting that is not valid is first refreshed if expired, then parsed;
     * null, empty or unparseable values give defaultTimeout, so "abc" with default 3 yields 3.
     */
    private int getTimeout(SettingValue timeout, int defaultTimeout) {
        if (!timeout.isValid()) {
            model.getSettings().refreshIfExpired(timeout);
        }
        String value = timeout.getValue();
        if(value!=null && !value.isEmpty()) {
            try {
                return Integer.parseInt(value);
            }catch (Exception e){
                return defaultTimeout;
            }
        } else {
            return defaultTimeout;
        }
    }

    public ComPacket sendCommandToTCP(ComPacket packet, WritableSetting ip, SettingValue timeout, int defaultTimeout) {
        try {
            // The same millisecond value bounds the connect, each blocking read and the stall
            // check in readSocketStream.
            int effectiveTimeout = (int) TimeUnit.SECONDS.toMillis(getTimeout(timeout, defaultTimeout));
            TcpHeader tcpHeader = packet.getTcpHeader();
            // A zero destination is answered with NAK at once, with no connection attempt. The ip
            // setting is never the connect address; it is only refreshed here and after failures.
            if (tcpHeader.getDstIp().equals("0.0.0.0")) {
                model.getSettings().refresh(ip);
                return ComPacket.NAK_PACKET;
            } else {
                // A body shorter than 40 bytes makes this size negative; the exception is caught
                // below and becomes NAK.
                byte[] tcpBody = new byte[packet.getPacketBody().length - 40];
                System.arraycopy(packet.getPacketBody(), 40, tcpBody, 0, tcpBody.length);

                ByteArrayOutputStream tcpBodyOut = new ByteArrayOutputStream();
                tcpBodyOut.write(tcpBody);

                return sendPacket(tcpHeader, tcpBodyOut, effectiveTimeout, ip);
            }
        } catch (Exception e) {
            return ComPacket.NAK_PACKET;
        }
    }

    private ComPacket sendPacket(TcpHeader tcpHeader, ByteArrayOutputStream tcpBodyOut, int timeout,
                                 WritableSetting ip) {
        String host = tcpHeader.getDstIp();
        int port = tcpHeader.getDstPort();

        // Created outside the try so the finally block closes it on every path, including a failed
        // connect.
        Socket requestSocket = new Socket();
        try {
            requestSocket.setSoTimeout(timeout);
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            requestSocket.setSoTimeout(timeout);
            requestSocket.connect(socketAddress, timeout);
            send(new BufferedOutputStream(requestSocket.getOutputStream()), tcpBodyOut);
            return readMark(new BufferedInputStream(requestSocket.getInputStream()), tcpHeader, timeout);
        } catch (Exception ex) {
            if (ex instanceof SocketTimeoutException && ex.getMessage() != null) {
                LOG.error("Unable to connect to {}:{} ({})", host, port, ex.getMessage());
            } else {
                LOG.error("Unable to connect to {}:{}", host, port);
            }
            // After any connect, send or read failure, the address setting is refreshed if its
            // value has expired.
            model.getSettings().refreshIfExpired(ip);
            return ComPacket.NAK_PACKET;
        } finally {
            closeSocket(requestSocket);
        }
    }

    private void closeSocket(Socket requestSocket) {
        try {
            requestSocket.close();
        } catch (IOException ex) {
            LOG.error("Error on close {}", ex.getMessage());
        }
    }

    private void send(OutputStream out, ByteArrayOutputStream tcpBodyOut) throws IOException {
        byte[] bytes = tcpBodyOut.toByteArray();
        LOG.debug("Sending data ({}): {}", bytes.length, ByteArrayLog.onlyHex(bytes));
        out.write(bytes);
        out.flush();
    }

    protected ComPacket readMark(InputStream in, TcpHeader tcpHeader, int timeout) throws IOException {
        byte[] head = readSocketStream(in, HEADER_SIZE, timeout, "head");
        // A 16-bit length, so the body is at most 65535 bytes; head bytes 0x10, 0x00 mean 16 bytes
        // follow.
        int messageLength = getPacketLength(head);
        LOG.debug("Read header (message length {}): {}", messageLength, ByteArrayLog.onlyHex(head));
        byte[] data = readSocketStream(in, messageLength, timeout, "body");
        LOG.debug("Read data ({}): {}", data.length, ByteArrayLog.onlyHex(data));
        ByteArrayOutputStream fullOut = new ByteArrayOutputStream(head.length + data.length);
        fullOut.write(head);
        fullOut.write(data);
        return getResponse(fullOut, tcpHeader);
    }

    private ComPacket getResponse(ByteArrayOutputStream response, TcpHeader tcpHeader) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The new length field counts the header plus the reply: a 30-byte head and a 16-byte body
        // give 86. asResponse rewrites the request header's own bytes.
        TcpHeader responseTcpHeader = new TcpHeader(tcpHeader.asResponse(response.size() + 40));
        baos.write(responseTcpHeader.getBody());
        baos.write(response.toByteArray());

        return new ComPacket(baos.toByteArray(), ComPacket.STATUS.TCP, null, null);
    }

    private byte[] readSocketStream(InputStream is, int partSize, long timeout, String description)
            throws IOException {
        byte[] head = new byte[partSize];
        int allCount = 0;
        long timeOutStart = System.currentTimeMillis();
        // available() does not return a negative value, so the loop ends only by the break or an
        // exception.
        while (is.available() >= 0
            ) {
            // Asks only for the bytes still missing. A zero-length request, as for an empty body,
            // reads nothing and leaves through the break with an empty array.
            int read = is.read(head, allCount, partSize - allCount);
            allCount += read;
            if (read == -1) {
                throw new IOException("read TCP " + description + " fail");
            } else if (read == 0) {
                if (timeOutStart + timeout < System.currentTimeMillis()) {
                    throw new IOException("Timeout get answer " + description + " from Server");
                }
            } else {
                // Each read that makes progress restarts the stall clock, so the timeout limits
                // idle time, not total time.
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
        return (buffer[24] & 0xFF) | ((buffer[25] & 0xFF) << 8);
    }
}
